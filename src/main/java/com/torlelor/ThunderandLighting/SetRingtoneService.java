package com.torlelor.ThunderandLighting;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track (an asset of the playlist's folder, or a remote file) to the shared folder of
 * its sound type, adds it to the media store and makes it the default sound of that type.
 * Answers with the local broadcast RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.torlelor.ThunderandLighting.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.torlelor.ThunderandLighting.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.torlelor.ThunderandLighting.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.torlelor.ThunderandLighting.SetRingtoneService.ERROR";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            File file;
            if (item.isAsset()) {
                // Example: the folder "sounds" with the url "a.mp3" copies the asset "sounds/a.mp3".
                file = new File(dir, new File(item.url).getName());
                copyAsset(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url, file);
            } else {
                file = new File(dir, URLUtil.guessFileName(item.url, null, null));
                FileFetcher.fetch(item.url, file, "audio/*", Collections.singletonList("text/html"), null);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The system's sound lists take only audio/ types.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A track set before has a row for the same file already (the path is unique in the
            // media store): the row is replaced.
            ContentResolver resolver = getContentResolver();
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.torlelor.ThunderandLighting.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    private void copyAsset(String path, File to) throws IOException {
        InputStream in = getAssets().open(path);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
