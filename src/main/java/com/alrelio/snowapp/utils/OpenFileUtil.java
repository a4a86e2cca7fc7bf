package com.alrelio.snowapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.alrelio.snowapp.BuildConfig;

import java.io.File;
import java.util.Locale;

public class OpenFileUtil {

    /**
     * An intent that views the file with the type of its extension, through the app's
     * FileProvider so that the viewer may read it; null when there is no such file.
     */
    public static Intent openFile(Context context, String filePath) {
        File file = new File(filePath);
        if (!file.isFile()) {
            return null;
        }
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = "*/*";
        }
        Uri uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
