/*
 * Builds a dialog listing the data sources the user can still add. Every DataSourceType except
 * TYPE_ALL and TYPE_LOCAL is considered: Picasa appears only while some account is unconfigured,
 * and the others only while not authenticated. Labels and types are filled in step, so a tapped
 * index maps straight to its type. Picasa opens the account chooser, and the other types start
 * sign-in. The host must be a GalleryActivity.
 */
package com.dratano.gallerynext.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.picasa.PicasaConfiguration;

import java.util.ArrayList;

public class ProviderChooserFragment extends DialogFragment {

    private GalleryActivity mGalleryActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException for any other host. onCreateDialog and the click
        // handler both depend on this field.
        mGalleryActivity = (GalleryActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // itemLabels and types are parallel lists: index i in one matches index i in the other. If
        // nothing qualifies, the dialog shows only its title.
        final ArrayList<String> itemLabels = new ArrayList<String>();
        final ArrayList<DataSourceType> types = new ArrayList<DataSourceType>();

        for(DataSourceType type : DataSourceType.values()) {
            if (type == DataSourceType.TYPE_ALL || type == DataSourceType.TYPE_LOCAL) {
                continue;
            } else if (type == DataSourceType.TYPE_PICASA) {
                // only add this if still have something to configure
                if (PicasaConfiguration.getUnConfiguredAccounts(mGalleryActivity).size() > 0) {
                    itemLabels.add(type.getDataSourceString(mGalleryActivity));
                    types.add(type);
                }
            } else {
                // only add them if not logged in already
                if (!type.isProviderAuthenticated(mGalleryActivity)) {
                    itemLabels.add(type.getDataSourceString(mGalleryActivity));
                    types.add(type);
                }
            }
        }

        return new AlertDialog.Builder(mGalleryActivity)
                .setTitle(R.string.add_data_source_title)
                .setItems(itemLabels.toArray(new String[itemLabels.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is an index into the labels array, so the same index picks
                                // the type from the parallel list.
                                DataSourceType type = types.get(which);
                                if (type == DataSourceType.TYPE_PICASA) {
                                    PicasaConfiguration.PicasaAccountChooserFragment.showForAdd(mGalleryActivity);
                                } else if (!type.isProviderAuthenticated(mGalleryActivity)) {
                                    type.signIntoProvider(mGalleryActivity);
                                }
                                dialog.dismiss();
                            }
                        })
                .create();
    }
}
