/*
 * Keeps an ordered map from string keys to Uri values and saves it as a serialized file in a
 * subfolder of the public Pictures directory. GetInstance returns the one instance held by the
 * nested holder class, then sets its context and reloads the map from disk. AddToMap writes the
 * whole map back after each put. Uris are written as strings and parsed again on restore, and
 * restore accepts only map, String and Uri-related classes. GetLastSet and GetLastAsDocument read
 * the entry that is last in insertion order, and I/O errors are reported through
 * GAT.SendExceptionEvent instead of being thrown.
 */
package com.garrovik.garrovik.filesystem;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.helper.GAT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SafSave implements Serializable {
    //region [Region: Static Public Methods]
	//region [SubRegion: Creators]
	//#########################################################
 	//#                       Creators                        #
 	//#########################################################
	private static class SafSaveHelper {
        /**
         * Holder-class idiom: the instance is created when SafSaveHelper is first initialized, on
         * the first GetInstance call, and class initialization guarantees this happens once.
         */
        public static final SafSave Instance = new SafSave();
    }

    private SafSave() {

    }

    /**
     * Each call rebinds the context and rereads the map file, so the in-memory map is replaced
     * whenever the file reads successfully.
     */
    public static SafSave GetInstance(Context c) {
        SafSave instance = SafSaveHelper.Instance;
        instance.Initialize(c);
        return instance;
    }

	//#endregion
    //endregion

    //region [Region: Private Fields]
    //#########################################################
    //#                       Private Fields                   #
    //#########################################################
    private static final String DefaultFileName = "SafSaveMap.emap";

    Context context;
    /**
     * Insertion order matters here: GetLastSet takes the final entry, and putting an existing key
     * again keeps that key's original position.
     */
    LinkedHashMap<String, Uri> mapOfUri = new LinkedHashMap<>();

    private void Initialize(Context c) {
        this.context = c;

        //Attempt to restore
        Restore();
    }

    //endregion

    //region [Region: Public Methods]
    //#########################################################
    //#                        Public Methods                 #
    //#########################################################

    public void AddToMap(String Uri, Uri val) {
        mapOfUri.put(Uri, val);
        Save();
    }

    /**
     * Fails the same way as GetLastSet when the map is empty; fromTreeUri expects the stored value
     * to be a document tree Uri.
     */
    public DocumentFile GetLastAsDocument() {
        Uri u = GetLastSet().getValue();
        return DocumentFile.fromTreeUri(context, u);
    }

    public Map.Entry<String, Uri> GetLastSet() {
        List<Map.Entry<String, Uri>> entryList = new ArrayList<>(mapOfUri.entrySet());
        // With entries a, b, c this reads index 2 and returns c; on an empty map the index is -1
        // and get throws IndexOutOfBoundsException.
        Map.Entry<String, Uri> lastEntry = entryList.get(entryList.size() - 1);
        return lastEntry;
    }

    public void RemoveFromMap(String Uri, Uri val) {

    }

    public void Restore() {
        File restoreFile =  new File(GetDirectory(), DefaultFileName);
        // A newly created empty file makes the ObjectInputStream constructor throw EOFException,
        // which the catch below reports, leaving the current map unchanged.
        if(!restoreFile.exists()) {
            try {
                restoreFile.createNewFile();
            } catch (IOException e) {
                GAT.SendExceptionEvent(context, e);
            }
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(restoreFile);
            ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> cls = super.resolveClass(desc);
                    if (cls == LinkedHashMap.class || cls == HashMap.class || cls == String.class
                            || Uri.class.isAssignableFrom(cls)
                            || cls.getName().startsWith(Uri.class.getName() + "$")) {
                        return cls;
                    }
                    throw new InvalidClassException(desc.getName(), "Unexpected class in map file");
                }
            };

            // Save writes String values, so they are parsed back into Uri here; null values stay
            // null.
            LinkedHashMap<String, String> restored = (LinkedHashMap<String, String>) ois.readObject();
            LinkedHashMap<String, Uri> map = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : restored.entrySet())
                map.put(entry.getKey(), entry.getValue() == null ? null : Uri.parse(entry.getValue()));
            // The map is swapped in only after the whole file has been read, so a failed read
            // keeps the previous entries.
            mapOfUri = map;
        }
        catch(Exception e) {
            GAT.SendExceptionEvent(context, e);
        }
        finally {
            try { if (ois != null) ois.close(); } catch (IOException e) { GAT.SendExceptionEvent(context, e); }
            try { if (fis != null) fis.close(); } catch (IOException e) { GAT.SendExceptionEvent(context, e); }
        }
    }

    /**
     * Rewrites the whole file on each call, replacing its previous contents with the full current
     * map.
     */
    public void Save(){
        File saveFile =  new File(GetDirectory(), DefaultFileName);
        if(!saveFile.exists()) {
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                GAT.SendExceptionEvent(context, e);
            }
        }

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(saveFile);
            oos = new ObjectOutputStream(fos);

            // Converting each Uri to its string form keeps the file to LinkedHashMap and String,
            // matching what Restore's resolveClass allows.
            LinkedHashMap<String, String> toSave = new LinkedHashMap<>();
            for (Map.Entry<String, Uri> entry : mapOfUri.entrySet())
                toSave.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            oos.writeObject(toSave);
        }
        catch(Exception e) {
            GAT.SendExceptionEvent(context, e);
        }
        finally {
            try { if (oos != null) oos.close(); } catch (IOException e) { GAT.SendExceptionEvent(context, e); }
            try { if (fos != null) fos.close(); } catch (IOException e) { GAT.SendExceptionEvent(context, e); }
        }
    }

    /**
     * Called by both Save and Restore, so the folder is created on first use if it is missing.
     */
    public File GetDirectory() {
        File pics = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File outDir = new File(pics, "BigPenis");
        if (!outDir.exists())
            Utils.LocalMkDirs(outDir);

        return outDir;
    }
    //endregion
}
