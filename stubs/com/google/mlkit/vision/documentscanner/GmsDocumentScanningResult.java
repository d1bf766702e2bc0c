// Stand-in for ML Kit's GmsDocumentScanningResult (the scanner is not on the registry): the page images a scan screen returned.
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) {
        this.pages = pages;
    }

    /** The page images come as the result's clip data (or its data URI for one page); null when there are none. */
    @Nullable
    public static GmsDocumentScanningResult fromActivityResultIntent(@Nullable Intent intent) {
        if (intent == null)
            return null;
        List<Page> pages = new ArrayList<>();
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++)
                if (clipData.getItemAt(i).getUri() != null)
                    pages.add(new Page(clipData.getItemAt(i).getUri()));
        }
        else if (intent.getData() != null)
            pages.add(new Page(intent.getData()));
        return pages.isEmpty() ? null : new GmsDocumentScanningResult(pages);
    }

    @NonNull
    public List<Page> getPages() {
        return pages;
    }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        @NonNull
        public Uri getImageUri() {
            return imageUri;
        }
    }
}
