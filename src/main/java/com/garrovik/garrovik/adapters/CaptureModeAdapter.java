/*
 * Shows the capture-mode names from a string array resource as RecyclerView rows for
 * Camera2Activity, one TextView per row. Clicks on any row go to a single listener that can be set
 * later, and each row's position is kept in its view tag. Every bound TextView is remembered, so
 * callers can reset all colours to white. On bind, the entry equal to array index 1 is coloured
 * yellow.
 */
package com.garrovik.garrovik.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.Camera2Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CaptureModeAdapter extends RecyclerView.Adapter<CaptureModeAdapter.ViewHolder> {
    /**
     * Static, so all instances share it, and each constructor overwrites it with a fresh array.
     */
    private static List<String> captureModes;
    private final LayoutInflater layoutInflater;
    private View.OnClickListener textViewOnClickListener;
    private final List<TextView> textViews = new ArrayList<>();
    private final Camera2Activity activity;

    public CaptureModeAdapter(@NonNull Camera2Activity activity) {
        layoutInflater = LayoutInflater.from(activity);
        this.activity = activity;
        captureModes = Arrays.asList(this.activity.getResources().getStringArray(R.array.camera2_capture_mode_array));
    }

    @NonNull
    @Override
    public CaptureModeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                            int viewType) {
        ConstraintLayout view = (ConstraintLayout)
                layoutInflater.inflate(R.layout.camera2_capture_mode_item, parent, false);
        CaptureModeAdapter.ViewHolder holder = new CaptureModeAdapter.ViewHolder(view);
        // Rows bind to this method rather than to the listener itself. Rows created before
        // SetTextViewOnClickListener therefore reach a listener set later, and a null listener
        // makes clicks do nothing.
        holder.captureMode.setOnClickListener(this::TextViewOnClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CaptureModeAdapter.ViewHolder holder, int position) {
        holder.captureMode.setTag(R.id.captureMode_viewPositionTextView, position);
        holder.captureMode.setText(captureModes.get(position));
        // Recycled holders bring the same TextView back, so the contains check keeps each view in
        // the list once.
        if (!textViews.contains(holder.captureMode)) {
            textViews.add(holder.captureMode);
        }

        // The match is by text, so any row whose text equals entry 1 turns yellow and all other
        // rows go white. The array needs at least two entries.
        if(holder.captureMode.getText().equals(captureModes.get(1))) {
            holder.captureMode.setTextColor(
                    activity.getResources().getColor(R.color.color_picker_yellow,
                            activity.getTheme()));
        } else {
            holder.captureMode.setTextColor(Color.WHITE);
        }
    }

    public void ResetCaptureModeTextViewsColor() {
        for (TextView textView : textViews) {
            textView.setTextColor(Color.WHITE);
        }
    }

    public List<TextView> GetCaptureModeTextViews() {
        // Returns the live list, so changes made by the caller affect the adapter.
        return textViews;
    }

    private void TextViewOnClickListener(View view) {
        if (textViewOnClickListener == null) {
            return;
        }

        textViewOnClickListener.onClick(view);
    }

    public void SetTextViewOnClickListener(View.OnClickListener listener) {
        textViewOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return captureModes.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout parent;

        @BindView(R.id.captureMode) TextView captureMode;

        public ViewHolder(ConstraintLayout parent) {
            super(parent);
            this.parent = parent;
            ButterKnife.bind(this, parent);
        }
    }
}
