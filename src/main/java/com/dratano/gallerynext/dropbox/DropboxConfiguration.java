/*
 * Links a Dropbox account and lets the user pick which folders to sync. onCreate builds a client
 * from any stored tokens and, if the session is unlinked, starts the Dropbox login. When the user
 * returns, onResume finishes the login, stores the token key and secret, registers the account and
 * runs FetchFoldersTask. That task lists the root folders off the UI thread, then shows a
 * multi-choice dialog; closing the dialog saves the choice, starts the sync service and finishes
 * the activity. mDialog is shared by the task and the lifecycle methods so an open dialog is
 * neither reprocessed nor left behind.
 */
package com.dratano.gallerynext.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DropboxConfiguration extends Activity {
    /**
     * Built in onCreate; its session holds any stored tokens, and after finishAuthentication it
     * holds the new ones.
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;
    /**
     * Folder-choice dialog created by FetchFoldersTask; onResume checks it and onStop cancels it.
     */
    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBApi = DropboxHelper.getApi(this);

        // A session counts as linked only when getApi found stored tokens, so an already linked
        // user skips the login and goes straight to the onResume checks.
        if (!mDBApi.getSession().isLinked()) {
            mDBApi.getSession().startAuthentication(this);
        }
    }

    /**
     * Called once the folder choice has been saved, or when listing the folders failed.
     */
    public static void startSyncService(Context ctx) {
        Intent i = new Intent(ctx, DropboxSyncService.class);

        ctx.startService(i);
    }

    /**
     * Returns the names of directories directly under the Dropbox root, skipping files, or null on
     * a DropboxException; it makes a network call, so it runs on the FetchFoldersTask background
     * thread.
     */
    private String[] getTopLevelFolders() {
        ArrayList<String> folders = new ArrayList<>();

        boolean hasMore = true;

        while (hasMore) {
            try {
                // Lists only the direct children of the root. The call has no further pages: it
                // returns every child up to the limit, so one request is the whole listing.
                DropboxAPI.Entry root = mDBApi.metadata("/", 25000, null, true, null);
                // Cleared after the first successful call, so the loop body runs once.
                hasMore = false;

                for (DropboxAPI.Entry item : root.contents) {
                    if (item.isDir) {
                        folders.add(item.fileName());
                    }
                }
            } catch (DropboxException e) {
                e.printStackTrace();
                // On a Dropbox error no list is returned, so no choice is saved.
                return null;
            }
        }

        String[] result = new String[folders.size()];
        folders.toArray(result);
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDialog != null && mDialog.isShowing()) {
            // Cancelling also fires the dismiss listener set in FetchFoldersTask, so leaving the
            // screen saves the current selection, starts the sync and finishes the activity.
            mDialog.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the folder dialog is open, resuming must not rerun the token handling below.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        // True once the login that startAuthentication began has come back successful.
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                // Required to complete auth, sets the access token on the session
                mDBApi.getSession().finishAuthentication();

                // The key and secret are saved under the names DropboxHelper.getTokens reads, so
                // later getApi calls build a linked session; DropboxLoader also rebuilds its
                // session when these keys change.
                AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();

                SharedPreferences.Editor edit = DropboxHelper.getPreferences(this).edit();
                edit.putString("dropbox_key", tokens.key);
                edit.putString("dropbox_secret", tokens.secret);
                edit.apply();

                // let the system know that we've got a new account
                GalleryUtils.addAccount(this, DropboxHelper.AUTHORITY);

                // The early return skips the intent clearing below, so the activity stays open for
                // the folder dialog.
                new FetchFoldersTask(this).execute();

                return;
            } catch (IllegalStateException e) {
                // A failed finish is only logged; control falls through to the intent check below.
                Log.i("DbAuthLog", "Error authenticating", e);
            }
        }

        // The first resume that does not complete a login clears the launching intent; a later
        // such resume, for example returning from an unsuccessful login, finds it null and
        // finishes.
        if (getIntent() == null) {
            finish();
        }

        setIntent(null);
    }

    /**
     * Removes the tokens and the saved folder choice; commit writes them before it returns, and
     * afterwards getSyncFolders falls back to the default folders.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences.Editor editor = DropboxHelper.getPreferences(context).edit();
        editor.remove("dropbox_key");
        editor.remove("dropbox_secret");
        editor.remove("dropbox_sync_folders");
        editor.commit();
    }

    /**
     * Shows a progress dialog, lists folders in the background, then either starts the sync
     * directly or asks which folders to sync.
     */
    private class FetchFoldersTask extends AsyncTask<Void, Void, String[]> {
        private final Activity mActivity;
        ProgressDialog progressDialog;

        FetchFoldersTask(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(mActivity.getString(R.string.getting_contents_title));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            return getTopLevelFolders();
        }

        @Override
        protected void onPostExecute(final String[] folders) {
            // The activity may have closed during the listing; then no dialog is shown and nothing
            // is saved.
            if (mActivity.isDestroyed() || mActivity.isFinishing()) {
                return;
            }

            progressDialog.cancel();

            // The folders could not be listed: nothing is saved, so the default folders sync.
            if (folders == null) {
                startSyncService(mActivity);
                finish();
                return;
            }

            // Folders whose lower-cased name is in sDefaultFolders start checked, e.g. a root
            // folder "Camera Uploads" matches "camera uploads"; selectedFolders keeps the
            // exact-case names that get saved.
            final ArrayList<String> selectedFolders = new ArrayList<>();

            boolean[] initialValues = new boolean[folders.length];
            int folderCount = folders.length;
            for (int i = 0; i < folderCount; i++) {
                String folder = folders[i];
                if (DropboxHelper.sDefaultFolders.contains(folder.toLowerCase())) {
                    initialValues[i] = true;
                    selectedFolders.add(folder);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Back cannot close the dialog; OK has no listener of its own and just dismisses it,
            // leaving the saving to the dismiss listener.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.folder_sync_title));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setMultiChoiceItems(folders, initialValues,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                            if (isChecked) {
                                selectedFolders.add(folders[which]);
                            } else {
                                selectedFolders.remove(folders[which]);
                            }
                        }
                    });

            mDialog = builder.show();
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // The list is copied into a set, the form stored under dropbox_sync_folders;
                    // an empty selection saves an empty set, which getSyncFolders treats as no
                    // folders rather than as the defaults.
                    Set<String> folders = new HashSet<>();
                    folders.addAll(selectedFolders);
                    DropboxHelper.setSyncFolders(getBaseContext(), folders);
                    startSyncService(mActivity);
                    finish();
                }
            });
        }
    }
}
