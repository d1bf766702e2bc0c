/*
 * Gives the filter screen typed access to a back ImageView and the RecyclerView with id
 * filter_recycler, both located under a RelativeLayout root. Callers either inflate the layout,
 * which then calls bind on the fresh root, or call bind directly on a root they already hold. Both
 * views must exist for bind to return; otherwise it throws, naming the first absent one.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class FragmentEditImageFliterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backToMain;

  /**
   * The RecyclerView is only located here. Any adapter or layout manager must be attached by the
   * caller through this field.
   */
  @NonNull
  public final RecyclerView filterRecycler;

  private FragmentEditImageFliterBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView backToMain, @NonNull RecyclerView filterRecycler) {
    this.rootView = rootView;
    this.backToMain = backToMain;
    this.filterRecycler = filterRecycler;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditImageFliterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container: no parent layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditImageFliterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the optional parent only supplies layout params. The
    // attaching step below then requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_edit_image_fliter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditImageFliterBinding bind(@NonNull View rootView) {
    int id;
    // back_to_main is checked before filter_recycler. If both are missing, the message names
    // back_to_main, because the first break ends the block.
    missingId: {
      id = R.id.back_to_main;
      ImageView backToMain = ViewBindings.findChildViewById(rootView, id);
      if (backToMain == null) {
        break missingId;
      }

      id = R.id.filter_recycler;
      RecyclerView filterRecycler = ViewBindings.findChildViewById(rootView, id);
      if (filterRecycler == null) {
        break missingId;
      }

      // Only reached when both lookups succeed. The cast requires the root to be a RelativeLayout.
      return new FragmentEditImageFliterBinding((RelativeLayout) rootView, backToMain,
          filterRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException whose message ends with the resource
    // name produced just above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
