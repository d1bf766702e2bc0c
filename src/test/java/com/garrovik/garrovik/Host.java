package com.garrovik.garrovik;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The host's part in tests: the launcher, granted permissions, the system's answers, and waiting for the app's background work. */
public final class Host {
    private Host() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Where the user grants the app its Pictures tree (Android 11+). */
    public static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Each test is a fresh process: drops the app's preferences singleton, which otherwise keeps the store of the
     * test before (Robolectric gives each test a new application and new preference files).
     */
    public static void freshProcess() {
        try {
            java.lang.reflect.Field instance = com.garrovik.garrovik.config.AppPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // and the database of the test before, and its cached folder files
            for (String name : new String[]{"instance", "hasCheckedDatabaseStructureInThisUserSessionAlready"}) {
                java.lang.reflect.Field field = com.garrovik.garrovik.ufs.location.MediaDataSource.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("instance") ? null : false);
            }
            com.garrovik.garrovik.ufs.location.FolderFilesCache.reset();
            // and the device and the managers of the location, which hold the roots of the test before
            java.lang.reflect.Field device = com.garrovik.garrovik.ufs.location.UFS.class.getDeclaredField("thisDevice");
            device.setAccessible(true);
            device.set(null, null);
            for (String name : new String[]{"fileManager", "dbManager", "thumbnailsManager", "metadataManager"}) {
                java.lang.reflect.Field field = com.garrovik.garrovik.ufs.location.Location.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(com.garrovik.garrovik.ufs.location.UFS.currentLocation(), null);
            }
            // and the version read at the start, the start-up upgrade already done, and the background processors running
            com.garrovik.garrovik.ufs.VersionInfo.instance = null;
            java.lang.reflect.Field upgraded = com.garrovik.garrovik.ufs.location.CompatibilityManager.class.getDeclaredField("hasPassedDataUpgradeInThisUserSessionAlready");
            upgraded.setAccessible(true);
            upgraded.set(null, false);
            for (Class<?> processor : new Class<?>[]{com.garrovik.garrovik.ufs.location.BackgroundProcessor.class, com.garrovik.garrovik.ufs.location.BackgroundItemProcessor.class})
                for (String name : new String[]{"processorQueues", "processorCursors"}) {
                    java.lang.reflect.Field queues = processor.getDeclaredField(name);
                    queues.setAccessible(true);
                    ((java.util.Map<?, ?>) queues.get(null)).clear();
                }
            java.lang.reflect.Field geocoder = com.garrovik.garrovik.imageprocessing.ReverseGeocoderHelper.class.getDeclaredField("reverseGeocoder");
            geocoder.setAccessible(true);
            geocoder.set(null, null);
            // and the progress dialogs of the test before (their handlers post to its main looper)
            com.garrovik.garrovik.progresstracker.ProgressTrackerDialog.dismissProgress();
            com.garrovik.garrovik.progresstracker.ProgressTrackerDialog.dismissSpinner();
            // and the file provider's roots of the test before
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from the launcher as a user would, grants the Pictures tree when asked, and returns the folders screen. */
    public static Activity startToFolders() {
        return startToFolders(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts IntroActivity with the given intent and follows the screens it starts until the folders screen. */
    public static Activity startToFolders(Intent intent) {
        return startToFolders(intent, Activity.RESULT_OK);
    }

    /** As above; the Pictures tree picker, when asked, answers `grantResult` (RESULT_CANCELED = the user refuses). */
    public static Activity startToFolders(Intent intent, int grantResult) {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_MEDIA_LOCATION);
        pictures().mkdirs();
        Activity activity = launch(intent.setClassName(app(), "com.garrovik.garrovik.activities.IntroActivity"));
        while (!activity.getClass().getSimpleName().equals("FolderActivity"))
            activity = next(activity);
        MaterialDialog grant = dialog();
        if (grant != null && grant.isShowing()) {
            click(grant, DialogAction.POSITIVE);
            Intent tree = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(tree.getAction()))
                answer(activity, tree, grantResult, grantResult == Activity.RESULT_OK ? new Intent().setData(Uri.fromFile(pictures())) : null);
        }
        idle();
        return activity;
    }

    public static <T extends Activity> T launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen that the given one started last. */
    public static <T extends Activity> T next(Activity from) {
        Intent[] intent = new Intent[1];
        try {  // the app may start it from a background thread, e.g. after the upgrade at start; system pickers are no screens of it
            waitFor(() -> {
                while ((intent[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null
                        || (intent[0] = Shadows.shadowOf(app()).getNextStartedActivity()) != null)
                    if (intent[0].getComponent() != null) return true;
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        return launch(intent[0]);
    }

    /** Hands the result of a screen that `activity` started for result back to it. */
    public static void answer(Activity activity, Intent started, int resultCode, Intent data) {
        Shadows.shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
    }

    /** Hands the result that the finished screen `started` set back to `activity`, which started it for result. */
    public static void returnTo(Activity activity, Activity started) {
        answer(activity, started.getIntent(), Shadows.shadowOf(started).getResultCode(), Shadows.shadowOf(started).getResultIntent());
    }

    /** Runs the main looper and gives the app's background threads time, until `done` holds (at most 30 s). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets the app's background work finish and runs what it hands to the main thread, so that nothing of a test reaches the next one. */
    public static void settle() {
        for (int round = 0, quiet = 0; quiet < 3 && round < 300; round++) {
            boolean busy = !java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(5, java.util.concurrent.TimeUnit.SECONDS)
                    | !Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle() | backgroundProcessorsAttached();
            idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Whether a processing loop of the app's item processors (text, motion photo, place) still runs: each keeps its queue while attached. */
    private static boolean backgroundProcessorsAttached() {
        try {
            java.lang.reflect.Field queues = com.garrovik.garrovik.ufs.location.BackgroundItemProcessor.class.getDeclaredField("processorQueues");
            queues.setAccessible(true);
            return !((java.util.Map<?, ?>) queues.get(null)).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
    }

    public static void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /** Taps the view that shows `text`, or its nearest clickable parent, as a finger would. */
    public static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Taps item `id` of the screen's selection (action mode) bar, as a finger would, overflow items too. */
    public static void actionItem(Activity activity, int id) {
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mPrimaryActionMode");
        if (mode == null || !mode.getMenu().findItem(id).isVisible()) throw new AssertionError("the selection bar shows no item " + id);
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** What the device's picker hands over for `file`: a content URI of the host's documents provider (readable, deletable). */
    public static Uri document(File file) {
        android.content.ContentProviderClient client = app().getContentResolver().acquireContentProviderClient(Documents.AUTHORITY);
        if (client == null) Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        else client.close();
        Uri uri = new Uri.Builder().scheme("content").authority(Documents.AUTHORITY).path(file.getAbsolutePath()).build();
        // streams straight from the file (closing a ParcelFileDescriptor fails on this JVM); a missing file falls to openFile
        Shadows.shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new java.io.FileInputStream(file); } catch (java.io.FileNotFoundException e) { return null; }
        });
        return uri;
    }

    /** The host's documents provider: serves the file at the URI's path, with its name, size and type. */
    public static class Documents extends android.content.ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = new File(uri.getPath());
            if (!file.exists()) return null;
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }
        @Override public String getType(Uri uri) {
            return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(uri.getPath()), android.os.ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return new File(uri.getPath()).delete() ? 1 : 0; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Long-presses the view that shows `text`, or its nearest long-clickable parent. */
    public static void longTap(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        idle();
    }

    /** Imports `files` into the open gallery as a user would: its import action, the system picker answering with their URIs, and Copy. */
    public static void importInto(Activity gallery, File... files) {
        Shadows.shadowOf(gallery).clickMenuItem(R.id.menuGallery_actionImportMedia);
        Intent picker = Shadows.shadowOf(gallery).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(gallery).getNextStartedActivity(); // the same start, in the list of all starts
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent picked = new Intent();
        picked.setClipData(clip);
        answer(gallery, picker, Activity.RESULT_OK, picked);
        click(dialog(), DialogAction.NEGATIVE);
    }

    /** The first view below `root` of the given type. */
    public static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The first view below `root` whose text is `text`. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
