package jp.telbevo.reader.shelf;

/**
 * The tab of one user shelf: the collection shelf's screen showing the books of that shelf,
 * titled with the shelf's name.
 */
public class ShelfHintFragment extends DefaultShelfFragment {

    private final String shelfName;

    public ShelfHintFragment(String shelfName, int shelfId, int pageNum, BSFragmentActivity activity) {
        super(pageNum, activity);
        this.shelfName = shelfName;
        this.currentShelf = shelfId;
    }

    public String getShelfName() {
        return shelfName;
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();
        return title == null ? shelfName : title;
    }
}
