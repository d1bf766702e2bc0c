/*
 * Lets the folder browser act as a content picker for other apps, keeping the incoming request and
 * the activity that must answer it in static state. onCreate builds the folder screen, then passes
 * its launch intent to PickerInitialize, which turns picker mode on only for the listed actions.
 * Opening a folder starts GalleryActivity, forwarding the result in picker mode, and Finish, when
 * called, returns the chosen intent from the recorded activity.
 */
package com.garrovik.garrovik.activites;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import butterknife.ButterKnife;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.dialogs.FolderActionDialog;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

import java.util.Arrays;

public class PickerActivity extends FolderActivity {
  private static final String[] RequiredIntentAction = {Intent.ACTION_GET_CONTENT,
                                                        Intent.ACTION_PICK,
                                                        Intent.ACTION_ATTACH_DATA,
                                                        Intent.ACTION_OPEN_DOCUMENT,
                                                       };

  /**
   * Does nothing once no activity is recorded; a null intent finishes without setting a result, so
   * the caller gets the default cancelled result. Clearing the reference makes a second call a
   * no-op.
   */
  public static void Finish(Intent intent) {
    if (PseudoPickerActivity != null) {
      if (intent != null) {
        // This grant lets the calling app read the returned URI.
        final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

        intent.addFlags(flags);
        PseudoPickerActivity.setResult(Activity.RESULT_OK, intent);
      }
      PseudoPickerActivity.finish();
      PseudoPickerActivity = null;
    }
  }

  public static void DisablePicker() {
    IsActivityPicker = false;
  }

  public static void EnablePicker() {
    IsActivityPicker = true;
  }

  /**
   * The intent is stored even when the later checks return early. A null action is never in the
   * list, so a request with only a type still leaves picker mode unchanged.
   */
  public static void PickerInitialize(Activity activity, Intent intent) {
    pickerIntent = intent;
    if (pickerIntent == null)
      return;

    if (activity == null)
      return;

    pickerType = pickerIntent.getType();

    final String action = pickerIntent.getAction();

    if (pickerType == null && action == null)
      return;

    if (!Arrays.asList(RequiredIntentAction).contains(action))
      return;

    IsActivityPicker = true;
    PseudoPickerActivity = activity;
    pickerData = pickerIntent.getData();
  }

  /**
   * Clears the record only for that exact activity, so finishing another FolderActivity keeps a
   * pending pick.
   */
  public static void FinishFolderActivity(FolderActivity activity) {
    if (PseudoPickerActivity instanceof FolderActivity)
      if (PseudoPickerActivity == activity)
        PseudoPickerActivity = null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_folder);

    ButterKnife.bind(this);

    toolbar.setLogo(R.mipmap.ic_launcher);
    setSupportActionBar(toolbar);
    folderActionDialog = new FolderActionDialog(this);

    CreateAdapter();

    PickerInitialize(this, getIntent());
  }

  @Override
  public void OpenFolder(MediaFolder mediaFolder) {
    final Intent intent = new Intent(this, GalleryActivity.class);

    GalleryViewModel.putUseCaseToIntent(intent, 201);

    // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result duty to GalleryActivity, so it can
    // answer the original caller directly.
    if (IsActivityPicker)
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

    startActivity(intent);

    SendOpenFolderEvents(mediaFolder);
  }

  public static Intent pickerIntent = null;
  public static String pickerType = null;
  public static Uri pickerData = null;
  public static boolean IsActivityPicker = false;
  /**
   * Shared by every instance; cleared by Finish or FinishFolderActivity.
   */
  public static Activity PseudoPickerActivity = null;
}
