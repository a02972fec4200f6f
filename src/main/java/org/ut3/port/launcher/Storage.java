/*
 * Converts between files under the device's external storage and document URIs of the
 * external-storage provider. documentOf builds an id of the form volume:relative-path, and pathOf
 * reads such an id back out of what the system picker returns. Both directions share AUTHORITY and
 * the primary volume name.
 */
package org.ut3.port.launcher;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/** Maps paths on the device's storage to the documents the system picker deals in, and back. */
final class Storage {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary";

    private Storage() {
    }

    /** The external-storage document of a path, or null when the path is not on that storage. */
    static Uri documentOf(File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        // Matching root + "/" rather than a bare prefix keeps a sibling such as
        // /storage/emulated/0X out. With root /storage/emulated/0, the path
        // /storage/emulated/0/Games/UT3 becomes the id primary:Games/UT3, and the root itself
        // becomes primary: with nothing after the colon.
        if (!path.equals(root) && !path.startsWith(root + "/")) return null;
        String relative = path.substring(root.length()).replaceAll("^/+", "");
        return DocumentsContract.buildDocumentUri(AUTHORITY, PRIMARY + ":" + relative);
    }

    /**
     * The path of a tree or document that the system picker answered with, or null when it is
     * not on the device's storage (a cloud folder).
     */
    static File pathOf(Uri uri) {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) return null;
        // A tree URI that also names a document inside the tree is read by its document id, not
        // its tree id; otherwise the answer would be the tree's top folder instead of the chosen
        // document.
        String id = DocumentsContract.isTreeUri(uri) && !isDocument(uri)
                ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon), relative = id.substring(colon + 1);
        // Any volume other than primary (compared without case) is taken to be mounted at
        // /storage/<volume>. An empty rest after the colon means the volume root itself.
        File root = PRIMARY.equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
        return relative.isEmpty() ? root : new File(root, relative);
    }

    private static boolean isDocument(Uri uri) {
        // Matches the tree/<id>/document/<id> layout, where path segment 2 is "document".
        return uri.getPathSegments().size() >= 4 && "document".equals(uri.getPathSegments().get(2));
    }
}
