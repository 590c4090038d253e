package com.dratano.gallerynext.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.DataSourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Google accounts for Picasa. The device's accounts are cached in memory; the names of the ones
 * the user added as a source are kept in preferences. Auth tokens come from the AccountManager.
 */
public class PicasaConfiguration {
    private static final String TAG = PicasaConfiguration.class.getSimpleName();

    static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * The token type of the Picasa Web Albums service.
     */
    static final String AUTH_TOKEN_TYPE = "lh2";

    private static final String PREFS_NAME = "picasa_prefs";
    private static final String PREF_CONFIGURED_ACCOUNTS = "picasa_configured_accounts";

    /**
     * Empty until one of the load methods has run.
     */
    private static volatile Account[] sPicasaAccounts = new Account[0];

    public static Account[] getPicasaAccounts() {
        return sPicasaAccounts;
    }

    /**
     * Loads the Google accounts in the background. The callback runs on the main thread once the
     * cache is filled.
     */
    public static void loadPicasaAccounts(Activity activity,
                                          final AccountManagerCallback<Account[]> callback) {
        AccountManager.get(activity).getAccountsByTypeAndFeatures(GOOGLE_ACCOUNT_TYPE, null,
                new AccountManagerCallback<Account[]>() {
                    @Override
                    public void run(AccountManagerFuture<Account[]> future) {
                        try {
                            sPicasaAccounts = future.getResult();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in loading Google accounts", e);
                        }
                        if (callback != null) {
                            callback.run(future);
                        }
                    }
                }, null);
    }

    public static void blockingLoadPicasaAccounts(Context ctx) {
        sPicasaAccounts = AccountManager.get(ctx).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    }

    /**
     * The cached accounts the user has added as a source.
     */
    public static List<Account> getConfiguredAccounts(Context ctx) {
        return getAccounts(ctx, true);
    }

    /**
     * The cached accounts that can still be added as a source.
     */
    public static List<Account> getUnConfiguredAccounts(Context ctx) {
        return getAccounts(ctx, false);
    }

    private static List<Account> getAccounts(Context ctx, boolean configured) {
        Set<String> names = getConfiguredAccountNames(ctx);
        List<Account> accounts = new ArrayList<>();
        for (Account account : sPicasaAccounts) {
            if (names.contains(account.name) == configured) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    private static SharedPreferences getPreferences(Context ctx) {
        // MODE_MULTI_PROCESS so that the sync service sees changes made by the activity.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    private static Set<String> getConfiguredAccountNames(Context ctx) {
        return getPreferences(ctx).getStringSet(PREF_CONFIGURED_ACCOUNTS,
                new HashSet<String>());
    }

    /**
     * Marks an account as added (or no longer added) as a source.
     */
    static synchronized void setAccountConfigured(Context ctx, String accountName,
                                                  boolean configured) {
        // The returned set must not be modified, so a copy is written back.
        Set<String> names = new HashSet<>(getConfiguredAccountNames(ctx));
        if (configured) {
            names.add(accountName);
        } else {
            names.remove(accountName);
        }
        getPreferences(ctx).edit().putStringSet(PREF_CONFIGURED_ACCOUNTS, names).commit();
    }

    /**
     * Blocks, so it must not run on the main thread. Returns null when no token could be had;
     * auth and network failures are also shown as a toast.
     */
    public static String getAuthTokenForAccount(Context ctx, String accountName) {
        Account account = getPicasaAccountFromAccountName(accountName);
        try {
            return AccountManager.get(ctx).blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
        } catch (AuthenticatorException e) {
            Log.e(TAG, "Auth error getting the token for " + accountName, e);
            showToast(ctx, R.string.picasa_get_token_auth_error);
        } catch (IOException e) {
            Log.e(TAG, "IO error getting the token for " + accountName, e);
            showToast(ctx, R.string.picasa_get_token_io_error);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting the token for " + accountName, e);
        }
        return null;
    }

    /**
     * Drops the stale token and fetches a new one, so the next getAuthTokenForAccount call gets
     * the fresh token.
     */
    public static void blockingRefreshAuthToken(Context ctx, Account account, String staleToken) {
        if (!TextUtils.isEmpty(staleToken)) {
            AccountManager.get(ctx).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, staleToken);
        }
        getAuthTokenForAccount(ctx, account.name);
    }

    /**
     * The cached account with that name, or a Google account of that name if none is cached.
     */
    public static Account getPicasaAccountFromAccountName(String accountName) {
        for (Account account : sPicasaAccounts) {
            if (account.name.equals(accountName)) {
                return account;
            }
        }
        return new Account(accountName, GOOGLE_ACCOUNT_TYPE);
    }

    private static void showToast(Context ctx, final int resId) {
        final Context appContext = ctx.getApplicationContext();
        // Callers run on background threads, so the toast is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lists Google accounts to add as a source (not yet configured) or to remove (configured).
     */
    public static class PicasaAccountChooserFragment extends DialogFragment {
        private static final String ARG_ADD = "add";

        public static void showForAdd(Activity activity) {
            show(activity, true);
        }

        public static void showForRemove(Activity activity) {
            show(activity, false);
        }

        private static void show(Activity activity, boolean add) {
            PicasaAccountChooserFragment fragment = new PicasaAccountChooserFragment();
            Bundle args = new Bundle();
            args.putBoolean(ARG_ADD, add);
            fragment.setArguments(args);
            fragment.show(activity.getFragmentManager(), "PicasaAccountChooserFragment");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            final boolean add = getArguments().getBoolean(ARG_ADD);
            List<Account> accounts = add ? getUnConfiguredAccounts(activity)
                    : getConfiguredAccounts(activity);
            final String[] names = new String[accounts.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = accounts.get(i).name;
            }

            return new AlertDialog.Builder(activity)
                    .setTitle(add ? R.string.add_picasa_account : R.string.remove_picasa_account)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The helper updates the preferences and the database, starts the
                            // sync on add, and refreshes the drawer.
                            if (add) {
                                DataSourceType.TYPE_PICASA.signIntoProvider(activity, names[which]);
                            } else {
                                DataSourceType.TYPE_PICASA.signOutFromProvider(activity,
                                        names[which]);
                            }
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }
}
