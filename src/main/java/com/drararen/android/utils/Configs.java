package com.drararen.android.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * App-wide constants, flags, dialogs and the files that captured and downloaded media go to.
 */
public class Configs {

    /** Local broadcast action carrying a new chat message in the extra "message". */
    public static final String UPDATE_MESSAGES = "com.drararen.android.UPDATE_MESSAGES";

    /** Set once the map page has sent the first location of this run to the server. */
    public static boolean isMapFirstTime = false;

    private static final String MEDIA_FOLDER = "Poondi";

    public static AlertDialog createErrorAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public static AlertDialog createListDialog(Context context, String title, ListAdapter adapter,
                                               DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, listener)
                .create();
    }

    /**
     * A new JPEG file in the shared pictures folder, or null if that folder can't be made.
     */
    public static File getOutputImageFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                MEDIA_FOLDER);
        return getOutputMediaFile(dir, "IMG_", ".jpg");
    }

    /**
     * A new JPEG file in the app's own pictures folder, or null if there is no external storage.
     */
    public static File getOutputImageFile(Context context) {
        return getOutputMediaFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_", ".jpg");
    }

    /**
     * A new MP4 file in the app's own movies folder, or null if there is no external storage.
     */
    public static File getOutputVideoFile(Context context) {
        return getOutputMediaFile(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VID_", ".mp4");
    }

    private static File getOutputMediaFile(File dir, String prefix, String suffix) {
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, prefix + System.currentTimeMillis() + suffix);
    }

    /**
     * The cache file for the moment video at this URL: the same URL always gives the same file,
     * named by the MD5 of the URL. The file is not created here.
     */
    public static File getMomentVideoFile(Context context, String url) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            name = Integer.toHexString(url.hashCode());
        }
        return new File(context.getCacheDir(), "moment_" + name + ".mp4");
    }

    /**
     * The MIME type of a content URI from its provider, of any other URI from its extension.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * The file path behind a MediaStore image URI, or null if the store doesn't know it.
     */
    public static String convertImageUriToFile(Context context, Uri imageUri) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(imageUri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Decodes the image file at the URI's path; null if it is not an image.
     */
    public static Bitmap getBitmapFromUri(Uri uri) {
        return BitmapFactory.decodeFile(uri.getPath());
    }
}
