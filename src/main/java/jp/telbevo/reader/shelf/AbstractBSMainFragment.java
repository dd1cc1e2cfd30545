package jp.telbevo.reader.shelf;

public abstract class AbstractBSMainFragment extends AbstractShelfFragment {
    public AbstractBSMainFragment(int id, BSFragmentActivity activity) {
        super(id, activity);
    }
}
