/*
 * Holds a sticker pack's name resource id and its sticker resource ids, and hands out the ids as a
 * fresh array on each request.
 */
package syrevex.github.io.ananas.editimage.model;

public final class StickerPack {
    private final int nameResId;
    private final int[] stickerResIds;

    /**
     * Varargs lets callers list sticker ids inline; passing none gives an empty array.
     */
    public StickerPack(int nameResId, int... stickerResIds) {
        this.nameResId = nameResId;
        this.stickerResIds = stickerResIds;
    }

    public int getNameResId() {
        return nameResId;
    }

    public int[] getStickerResIds() {
        // Defensive copy
        return stickerResIds.clone();
    }
}
