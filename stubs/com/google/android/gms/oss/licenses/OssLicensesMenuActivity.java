// Stand-in for the Play services open-source licences screen (not on the registry): lists the libraries in the build.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class OssLicensesMenuActivity extends Activity {
    private static final String[] LIBRARIES = {
            "androidx (activity, annotation, appcompat, constraintlayout, core, documentfile, exifinterface, fragment, lifecycle, preference, recyclerview, viewpager)",
            "com.google.android.material:material",
            "com.afollestad.material-dialogs:core",
            "com.jakewharton:butterknife",
            "com.github.bumptech.glide:glide",
            "com.google.android.exoplayer:exoplayer",
            "com.drewnoakes:metadata-extractor",
            "com.adobe.xmp:xmpcore",
            "com.vanniktech:android-image-cropper",
            "com.facebook.shimmer:shimmer",
            "com.getbase:floatingactionbutton",
            "com.journeyapps:zxing-android-embedded",
            "com.google.zxing:core",
            "io.reactivex.rxjava2:rxjava",
            "com.google.guava:guava",
            "me.zhanghai.android.materialprogressbar:library",
            "org.jetbrains.kotlin:kotlin-stdlib",
            "org.jetbrains.kotlinx:kotlinx-coroutines-android",
    };

    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null)
            setTitle(activityTitle);
        ListView listView = new ListView(this);
        // This is a fixed list of names with no tap handling, whereas the Play services screen
        // lists the licences generated for the build and opens each licence's text when tapped.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(listView);
    }
}
