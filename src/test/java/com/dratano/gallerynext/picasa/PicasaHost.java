/*
 * Prepares the device and server for the provider tests. start copies the sample photo tree into
 * one folder per account under a new temp root and adds a small video to each Holidays folder. It
 * then registers each account with a token on both the account manager and the server, starts the
 * server, and publishes its feed URL in a system property. The root is kept in sRoot so tests can
 * change an account's files between syncs; count and items read the app's database.
 */
package com.dratano.gallerynext.picasa;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;

import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.host.Device;
import com.dratano.host.PicasaServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

/** The device with Google accounts, each holding the sample photos and a video on the stand-in. */
final class PicasaHost {
    /**
     * Root of the latest start call; each call replaces it. PicasaSyncTest deletes files under it
     * to change albums.
     */
    static File sRoot;

    private PicasaHost() {
    }

    static PicasaServer start(String... accountNames) throws IOException {
        Device.install(Device.SAMPLE_PHOTOS);
        // A new temp directory on each call keeps runs from sharing files.
        File root = sRoot = Files.createTempDirectory("picasa").toFile();
        PicasaServer server = new PicasaServer(root);
        Path from = Device.SAMPLE_PHOTOS.toPath();
        for (String name : accountNames) {
            Path to = new File(root, name).toPath();
            // Files.walk yields a directory before its contents, starting with the root itself.
            // The root's relative path is empty and resolves to the account folder, so each
            // directory is created before the files inside it are copied.
            for (Iterator<Path> it = Files.walk(from).iterator(); it.hasNext(); ) {
                Path p = it.next();
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
            Files.write(to.resolve("Holidays/clip.mp4"), "mp4".getBytes(StandardCharsets.UTF_8));
            shadowOf(AccountManager.get(Device.app())).addAccount(account(name));
            signIn(server, name, "token-" + name);
        }
        // The server starts only after every account's files and token are in place.
        server.start();
        System.setProperty("gallerynext.picasa.url", server.getFeedUrl());
        return server;
    }

    static Account account(String name) {
        return new Account(name, "com.google");
    }

    /** Google's account sign-in: the account gets a token that the feeds accept. */
    static void signIn(PicasaServer server, String name, String token) {
        // Putting the same token on both sides makes the stored token valid; PicasaSyncTest
        // changes only the server's token to make the stored one stale.
        server.setToken(name, token);
        AccountManager.get(Device.app()).setAuthToken(account(name), "lh2", token);
    }

    static int count(String sql, String... args) {
        Cursor c = ProviderDatabase.getInstance(Device.app()).getReadableDatabase()
                .rawQuery(sql, args);
        // Precondition: the query returns at least one row, which a count(*) query always does.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Originals of the account's photos and videos. */
    static int items(String accountName) {
        // Only originals (is_original=1) are counted, so thumbnail rows add nothing; the authority
        // filter excludes rows from other sources for the same account name.
        return count("SELECT count(*) FROM images i JOIN accounts a ON i.account_id=a.account_id"
                + " WHERE a.authority=? AND a.name=? AND i.is_original=1",
                PicasaHelper.AUTHORITY, accountName);
    }
}
