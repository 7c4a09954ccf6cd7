package ralrano.core.component.draggridview;

/** The adapter of a DragGridView: it moves, hides and removes items as the grid asks. */
public interface DragGridBaseAdapter {

    /** Moves the item at oldPosition to newPosition. */
    void reorderItems(int oldPosition, int newPosition);

    /** Hides the item at hidePosition (the one being dragged); -1 hides none. */
    void setHideItem(int hidePosition);

    void removeItem(int removePosition);

    int getItemsCount();
}
