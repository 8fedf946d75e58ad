// Stand-in for the NUI speech SDK (not served by any registry): copies the app's assets into the SDK's workspace.
package com.alibaba.idst.nui;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonUtils {
    /** The assets folder copied into the workspace. */
    private static final String ASSETS = "nui";

    public static String getModelPath(Context context) {
        return new File(context.getFilesDir(), "nui_workspace").getAbsolutePath();
    }

    /** Copies the app's assets under nui/ (if any) into the workspace; false when that fails. */
    public static boolean copyAssetsData(Context context) {
        try {
            return copy(context.getAssets(), ASSETS, new File(getModelPath(context)));
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean copy(AssetManager assets, String path, File target) throws IOException {
        if (!target.isDirectory() && !target.mkdirs()) return false;
        String[] names = assets.list(path);
        if (names == null) return true;
        for (String name : names) {
            String child = path + "/" + name;
            String[] inner = assets.list(child);
            if (inner != null && inner.length > 0) {
                if (!copy(assets, child, new File(target, name))) return false;
                continue;
            }
            try (InputStream in = assets.open(child); OutputStream out = new FileOutputStream(new File(target, name))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        }
        return true;
    }
}
