package com.garrovik.garrovik.helper;

import java.util.Set;

/**
 * Turns a drag over the grid into selection changes. In Simple mode the items between the start
 * and the current position change their state, and items the drag leaves again get their state
 * back. The handler toggles exactly the ranges it is given.
 */
public class DragSelectionProcessor implements DragSelectTouchListener.OnDragSelectListener {
    public enum Mode {
        Simple
    }

    public interface ISelectionHandler {
        Set<Integer> getSelection();

        boolean isSelected(int index);

        void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart);
    }

    private final ISelectionHandler selectionHandler;
    private Mode mode = Mode.Simple;

    public DragSelectionProcessor(ISelectionHandler selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    public DragSelectionProcessor withMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onSelectionStarted(int start) {
        selectionHandler.updateSelection(start, start, !selectionHandler.isSelected(start), true);
    }

    /**
     * The range went from [oldMin, oldMax] to [newMin, newMax]; each position in only one of them
     * changes state (entering: selected, leaving: back).
     */
    @Override
    public void onSelectChange(int oldMin, int oldMax, int newMin, int newMax) {
        if (newMin < oldMin)
            selectionHandler.updateSelection(newMin, oldMin - 1, true, false);
        else if (newMin > oldMin)
            selectionHandler.updateSelection(oldMin, newMin - 1, false, false);
        if (newMax > oldMax)
            selectionHandler.updateSelection(oldMax + 1, newMax, true, false);
        else if (newMax < oldMax)
            selectionHandler.updateSelection(newMax + 1, oldMax, false, false);
    }
}
