/*
 * Lists the shape packs from ShapeCatalog, one row per pack, each row showing the pack's name. The
 * packs are read once at construction. Every row's text view shares one click listener, which gets
 * the row's pack from the view tag and passes it to the fragment's showShapeDetails.
 */
package syrevex.github.io.ananas.editimage.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import syrevex.github.io.ananas.R;
import syrevex.github.io.ananas.editimage.fragment.ShapeFragment;
import syrevex.github.io.ananas.editimage.model.ShapeCatalog;
import syrevex.github.io.ananas.editimage.model.StickerPack;

public class ShapeTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final ShapeFragment shapeFragment;
  private final StickerPack[] shapePacks;
  /**
   * Shared by all rows, it finds the clicked pack through the view's tag rather than the adapter
   * position.
   */
  private final ImageClick imageClick = new ImageClick();


  public ShapeTypeAdapter(ShapeFragment shapeFragment) {
    this.shapeFragment = shapeFragment;
    // getItemCount and onBindViewHolder both index this one array, so the positions match it; with
    // 3 packs, positions run from 0 to 2.
    shapePacks = ShapeCatalog.getPacks();
  }

  @Override
  public int getItemCount() {
    return shapePacks.length;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View itemView =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sticker_type_item, parent, false);
    return new ImageHolder(itemView);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // This cast holds because onCreateViewHolder only creates ImageHolder.
    ImageHolder imageHolder = (ImageHolder) holder;
    StickerPack pack = shapePacks[position];
    imageHolder.text.setText(pack.getNameResId());
    // Each bind overwrites the tag, so a recycled row points at its current pack.
    imageHolder.text.setTag(pack);
    // Only the text view gets the listener; the icon gets no content or click handling here.
    imageHolder.text.setOnClickListener(imageClick);
  }

  @Override
  public int getItemViewType(int position) {
    // There is one row kind, so the constant's value has no effect.
    return 1;
  }

  public class ImageHolder extends RecyclerView.ViewHolder {


    public ImageView icon;
    public TextView text;

    ImageHolder(View itemView) {
      super(itemView);
      icon = itemView.findViewById(R.id.icon);
      text = itemView.findViewById(R.id.text);
    }
  }

  private final class ImageClick implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      Object tag = v.getTag();
      // Clicks on views whose tag is null or not a pack are ignored.
      if (!(tag instanceof StickerPack)) {
        return;
      }
      StickerPack pack = (StickerPack) tag;
      shapeFragment.showShapeDetails(pack);
    }
  }
}
