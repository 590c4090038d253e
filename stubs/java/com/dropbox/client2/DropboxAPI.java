// Stand-in for com.dropbox.client2.DropboxAPI of the Dropbox Android SDK (API v1): metadata, delta
// and delete against the API server the session names.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropbox API v1 calls, signed by the given session.
 */
public class DropboxAPI<SESS_T extends Session> {
    private static final int VERSION = 1;

    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /**
     * GET /metadata/<root><path>. With list set, the entry's contents hold up to fileLimit children.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        String reply = RESTUtility.execute("GET", mSession.getAPIServer(),
                "/metadata/" + mSession.getAccessType() + path, VERSION,
                new String[] { "file_limit", String.valueOf(fileLimit), "hash", hash,
                        "list", String.valueOf(list), "rev", rev }, mSession);
        try {
            return new Entry(new JSONObject(reply));
        } catch (JSONException e) {
            throw new DropboxException("Bad metadata reply", e);
        }
    }

    /**
     * POST /delta. A null cursor starts from scratch; pathPrefix limits the entries to one folder.
     */
    public DeltaPage<Entry> delta(String cursor, String pathPrefix) throws DropboxException {
        String reply = RESTUtility.execute("POST", mSession.getAPIServer(), "/delta", VERSION,
                new String[] { "cursor", cursor, "path_prefix", pathPrefix }, mSession);
        try {
            JSONObject json = new JSONObject(reply);
            JSONArray items = json.getJSONArray("entries");
            List<DeltaEntry<Entry>> entries = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONArray item = items.getJSONArray(i);
                JSONObject metadata = item.optJSONObject(1);
                entries.add(new DeltaEntry<>(item.getString(0),
                        metadata == null ? null : new Entry(metadata)));
            }
            return new DeltaPage<>(json.getBoolean("reset"), entries, json.getString("cursor"),
                    json.getBoolean("has_more"));
        } catch (JSONException e) {
            throw new DropboxException("Bad delta reply", e);
        }
    }

    /**
     * POST /fileops/delete for a path under the session's root.
     */
    public void delete(String path) throws DropboxException {
        RESTUtility.execute("POST", mSession.getAPIServer(), "/fileops/delete", VERSION,
                new String[] { "root", mSession.getAccessType().toString(), "path", path },
                mSession);
    }

    /**
     * Metadata of one file or folder.
     */
    public static class Entry {
        public boolean isDir;
        public boolean thumbExists;
        /** Server and client modification times, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
        public String modified;
        public String clientMtime;
        public String path;
        public String mimeType;
        /** Children of a folder listed with list=true, otherwise null. */
        public List<Entry> contents;

        public Entry(JSONObject json) throws JSONException {
            isDir = json.optBoolean("is_dir");
            thumbExists = json.optBoolean("thumb_exists");
            modified = json.optString("modified", null);
            clientMtime = json.optString("client_mtime", null);
            path = json.getString("path");
            mimeType = json.optString("mime_type", null);
            JSONArray children = json.optJSONArray("contents");
            if (children != null) {
                contents = new ArrayList<>();
                for (int i = 0; i < children.length(); i++) {
                    contents.add(new Entry(children.getJSONObject(i)));
                }
            }
        }

        /**
         * The last path segment, e.g. "a.jpg" for "/Photos/a.jpg".
         */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /**
     * One page of changes. After a reset the client drops what it holds and applies the entries.
     */
    public static class DeltaPage<MD> {
        public final boolean reset;
        public final List<DeltaEntry<MD>> entries;
        public final String cursor;
        public final boolean hasMore;

        public DeltaPage(boolean reset, List<DeltaEntry<MD>> entries, String cursor,
                boolean hasMore) {
            this.reset = reset;
            this.entries = entries;
            this.cursor = cursor;
            this.hasMore = hasMore;
        }
    }

    /**
     * A changed path, lowercased. Null metadata means the path was deleted.
     */
    public static class DeltaEntry<MD> {
        public final String lcPath;
        public final MD metadata;

        public DeltaEntry(String lcPath, MD metadata) {
            this.lcPath = lcPath;
            this.metadata = metadata;
        }
    }
}
