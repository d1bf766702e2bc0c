/*
 * createColorPicker sets the colours and the listener, and the chained setters then choose the
 * no-colour cell and the marked colour, all before show adds the sheet under a fixed tag.
 * onCreateView reads these fields once and builds a six-column grid sized from the screen width.
 * Each cell's click handler calls the listener and then dismisses the sheet.
 */
package com.garrovik.garrovik.colorpickersheet;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet with a grid of colour cells. A tap hands the colour ("#RRGGBB", or "" for the
 * no-colour cell) to the listener and closes the sheet. The selected colour has a thick border.
 */
public class ColorSheet extends BottomSheetDialogFragment {
    public interface ColorPickerListener {
        void onColorSelected(String color);
    }

    private static final int COLUMNS = 6;

    /**
     * The default is an empty array, so a sheet created without colours shows only the optional
     * no-colour cell.
     */
    private String[] colors = new String[0];
    private ColorPickerListener listener;
    private boolean noColorOption;
    private String selectedColor = "";

    public static ColorSheet createColorPicker(String[] colors, ColorPickerListener listener) {
        ColorSheet colorSheet = new ColorSheet();
        colorSheet.colors = colors;
        colorSheet.listener = listener;
        return colorSheet;
    }

    public ColorSheet setNoColorOption(boolean noColorOption) {
        this.noColorOption = noColorOption;
        return this;
    }

    public ColorSheet setSelectedColor(String selectedColor) {
        // A null value becomes "", which matches the no-colour cell. That cell is therefore marked
        // when nothing else was chosen.
        this.selectedColor = selectedColor == null ? "" : selectedColor;
        return this;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "ColorSheet");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the listener does not survive a recreation, so a recreated sheet closes
        if (listener == null) {
            dismissAllowingStateLoss();
            return null;
        }
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(COLUMNS);
        int width = getResources().getDisplayMetrics().widthPixels;
        // For a width of 1080 px, cell is 180 and margin is 22 by integer division. Each view is
        // then 136 px with 22 px on either side, filling about 180 px per column.
        int cell = width / COLUMNS;
        int margin = cell / 8;
        grid.setPadding(0, margin, 0, margin);
        // The no-colour cell is added before the palette, so it is always the first cell.
        if (noColorOption)
            grid.addView(createCell("", cell, margin));
        for (String color : colors)
            grid.addView(createCell(color, cell, margin));
        return grid;
    }

    private View createCell(String color, int cell, int margin) {
        View view = new View(requireContext());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // The comparison ignores case, so "#ef9a9a" marks the "#EF9A9A" cell.
        boolean selected = color.equalsIgnoreCase(selectedColor);
        // the no-colour cell is white with a grey ring
        drawable.setColor(color.isEmpty() ? Color.WHITE : Color.parseColor(color));
        // The marked cell gets a black ring margin/2 wide, which is 11 px in the 1080 px example;
        // every other cell gets a 2 px grey ring.
        drawable.setStroke(selected ? margin / 2 : 2, selected ? Color.BLACK : Color.GRAY);
        view.setBackground(drawable);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = cell - 2 * margin;
        params.height = cell - 2 * margin;
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        view.setOnClickListener(v -> {
            listener.onColorSelected(color);
            dismiss();
        });
        return view;
    }
}
