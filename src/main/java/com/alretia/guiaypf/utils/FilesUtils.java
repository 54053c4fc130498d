/*
 * Wraps java.io operations on absolute paths: creating a folder, listing names by extension on
 * disk or in the APK assets, checking existence, downloading a URL into a file, writing text, and
 * deleting. The streams are closed in finally blocks, so cleanup happens before any exception
 * reaches the caller. createFolder logs its errors and returns false. The download and write
 * methods pass their exceptions on.
 */
package com.alretia.guiaypf.utils;

import com.alretia.guiaypf.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class FilesUtils {
    private MainActivity _activity = null;

    public FilesUtils(MainActivity activity) {
        this._activity = activity;
    }

    /**
     * Returns true when the folder already exists. mkdir creates only the last path element, so
     * the parent must already exist or the result is false.
     */
    public boolean createFolder(String folderName)
    {
        boolean out = true;
        try {
            File folder = new File(folderName);
            if(!folder.exists())
            {
                out = folder.mkdir();
            }
        } catch(Exception e) {
            this.getActivity().log("ERROR al crear la carpeta '" + folderName + "':" + e.getLocalizedMessage());
            out = false;
        }
        return out;
    }

    /**
     * type is the extension without its dot. Only the file name is lowercased before matching, so
     * type must be lowercase: "png" matches "A.PNG", but "PNG" matches nothing. The result holds
     * bare names.
     */
    public ArrayList<String> getFilesList(String path, final String type) {
        final Locale locale = Locale.getDefault();
        File dir = new File(path);
        File[] files = dir.listFiles(
            new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase(locale).endsWith("." + type);
                }
            }
        );
        ArrayList<String> out = new ArrayList<String>();
        for(File file : files) {
            out.add(file.getName());
        }
        return out;
    }

    /**
     * Same filter as getFilesList, but over the APK assets. path is relative to the assets root.
     */
    public ArrayList<String> getFilesListAssets(String path, final String type) throws Exception {
        ArrayList<String> out = new ArrayList<String>();
        final Locale locale = Locale.getDefault();
        String[] files = this.getActivity().getAssets().list(path);
        for(String file : files) {
            if(file.toLowerCase(locale).endsWith("." + type)) {
                out.add(file);
            }
        }
        return out;
    }

    public boolean existFile(String fileName)
    {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Copies the stream in 2 KB chunks until read returns -1. An existing file at outputFile is
     * overwritten.
     */
    public void saveFileImage(String sourceUrl, String outputFile) throws Exception {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new URL(sourceUrl).openStream();
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[2048];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
        } finally {
            if (input != null) {
                input.close();
            }

            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * FileWriter without append replaces any existing content and uses the platform default
     * charset. The 64 KB buffer is flushed before closing.
     */
    public void saveFileText(String fileName, String data) throws Exception
    {
        this.getActivity().log("Creando archivo '" + fileName + "' (largo " + data.length() + ")");
        BufferedWriter output = null;
        try {
            File file = new File(fileName);
            FileWriter writer = new FileWriter(file);
            output = new BufferedWriter(writer, 64 * 1024);
            output.write(data);
            output.flush();
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    public void removeFile(String fileName) throws Exception {
        this.getActivity().log("Eliminando archivo '" + fileName + "'");
        File file = new File(fileName);
        // File.delete returns false rather than throwing when the file is missing, so this method
        // does not fail on a missing file.
        file.delete();
    }

    private MainActivity getActivity() { return this._activity; }
}
