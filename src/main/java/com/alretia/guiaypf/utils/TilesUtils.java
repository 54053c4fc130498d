/*
 * Saves and deletes map tile images in the external tiles folder on AsyncTask background threads
 * and reports to the JavaScript interface through a callback name. Each task first resolves the
 * name inside the tiles folder, acts only when needed, then calls applyOnSuccess with the quoted
 * name, or with '' when nothing was done. Exceptions go to applyOnError. The file work itself goes
 * back through the activity's ActivityUtils.
 */
package com.alretia.guiaypf.utils;

import android.os.AsyncTask;

import java.io.File;

import com.alretia.guiaypf.GuiaJavaScriptInterface;
import com.alretia.guiaypf.MainActivity;

public class TilesUtils {
    private MainActivity _activity;

    public TilesUtils(MainActivity activity) {
        this._activity = activity;
    }

    public void saveFileImage(String url, String fileName, String callback) throws Exception
    {
        SaveImageByUrl task = new SaveImageByUrl();
        task.execute(url, fileName, callback);
    }

    public void removeFileImage(String fileName, String callback) throws Exception
    {
        RemoveImage task = new RemoveImage();
        task.execute(fileName, callback);
    }

    private MainActivity getActivity() { return this._activity; }
    private ActivityUtils getUtils() {
        return this.getActivity().getUtils();
    }
    private GuiaJavaScriptInterface getInterfaceDevice() {
        return this.getActivity().getInterfaceDevice();
    }

    /**
     * Canonical paths resolve ".." and links, so a name such as "../x.png" ends up outside the
     * base and throws. The separator is appended so that "/tiles2/x" does not pass as being inside
     * "/tiles". The folder and the name are joined directly, so the check passes only if the
     * folder ends with a separator or the name starts with one. The returned path is the joined
     * form, not the canonical one.
     */
    private String resolveTileFile(String fileName) throws Exception
    {
        String folder = this.getActivity().getExternalTilesFolder();
        String basePath = new File(folder).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(folder + fileName).getCanonicalPath();
        if (!targetPath.startsWith(basePath)) {
            throw new SecurityException("Nombre de archivo invalido: '" + fileName + "'");
        }
        return folder + fileName;
    }

    /**
     * Blocks the calling thread for delay milliseconds, then runs runnable on that same thread.
     */
    private void setTimeout(Runnable runnable, int delay) throws Exception
    {
        Thread.sleep(delay);
        runnable.run();
    }

    private class SaveImageByUrl extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            // Arguments arrive in the order url, fileName, callback, as passed by saveFileImage.
            String url = args[0].toString();
            String fileName = args[1].toString();
            String callback = args[2].toString();
            String out = "";
            try {
                fileName = TilesUtils.this.resolveTileFile(fileName);
                // An existing tile is not downloaded again. For example, downloading "12_3_4.png"
                // reports "'12_3_4.png'", and a tile already on disk reports "''".
                if(!TilesUtils.this.getUtils().existFile(fileName)) {
                    TilesUtils.this.getUtils().saveFileImage(url, fileName);
                    out = args[1].toString();
                }
                // Reports the name as given, not the resolved full path.
                TilesUtils.this.getInterfaceDevice().applyOnSuccess(callback, "'" + out + "'");
            } catch(Exception e) {
                TilesUtils.this.getInterfaceDevice().applyOnError(callback, e);
            }
            return null;
        }
    }

    private class RemoveImage extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            String fileName = args[0].toString();
            String callback = args[1].toString();
            String out = "";
            try {
                fileName = TilesUtils.this.resolveTileFile(fileName);
                // A missing file still counts as success, reported with ''.
                if(TilesUtils.this.getUtils().existFile(fileName)) {
                    TilesUtils.this.getUtils().removeFile(fileName);
                    out = args[0].toString();
                }
                TilesUtils.this.getInterfaceDevice().applyOnSuccess(callback, "'" + out + "'");
            } catch(Exception e) {
                TilesUtils.this.getInterfaceDevice().applyOnError(callback, e);
            }
            return null;
        }
    }
}
