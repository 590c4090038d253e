/*
 * Runs in the background and removes items marked hidden. For each hidden group, it asks the
 * item's provider to delete the remote copy, and it drops the local row only when the provider
 * reports success.
 */
package com.dratano.gallerynext.common;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.dratano.gallerynext.data.ProviderDatabase;

public class DeleteService extends IntentService {

    public DeleteService() {
        super(DeleteService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SQLiteDatabase database = ProviderDatabase.getInstance(this).getReadableDatabase();
        String [] projection = new String[] {
                "_id",
                "authority"
        };
        String selection = "hidden" + "=1";
        // Grouping by normalized_id yields one row per group, so only one id per group is sent for
        // deletion.
        Cursor c = database.query("images", projection, selection,
                null, "normalized_id", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                DataSourceType provider = DataSourceTypeManager.getProviderForAuthority(
                        c.getString(1));
                // Rows with an unknown authority, or whose remote delete fails, stay in the table
                // and are tried again on the next run.
                if (provider != null
                        && provider.deleteRemoteMedia(this, database, c.getString(0))) {
                    database.delete("images", "_id" +
                            "=?", new String[] { c.getString(0) });
                }
            }
            c.close();
        }
    }
}
