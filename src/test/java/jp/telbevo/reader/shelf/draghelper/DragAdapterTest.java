/*
 * Drives DragAdapter by hand, with no ItemTouchHelper, to drag the first of three home sections
 * down two rows. It checks that each move step reorders the adapter's backing list and that the
 * DragListener hears of the drag only once, on drop. The RecyclerView is measured and laid out at
 * 600x1200 so that a view holder exists for each position. Calls follow a real drag's order:
 * select, move, move, clear.
 */
package jp.telbevo.reader.shelf.draghelper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.ShelfItem;
import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.HomeSectionAdapter;

/**
 * Reordering the home sections by drag (edit home, second step): each step moves the row in the
 * list, and the drop reports the whole move once.
 */
@RunWith(RobolectricTestRunner.class)
public class DragAdapterTest {

    @Test
    public void dragDownTwoRowsMovesTheSectionAndReportsOneMove() {
        Context context = RuntimeEnvironment.getApplication();
        List<ShelfItem> items = new ArrayList<ShelfItem>(Arrays.asList(
                new ShelfItem("Recent", "Key_Recent_Books", true),
                new ShelfItem("Downloaded", "Key_Downloaded_Books", true),
                new ShelfItem("Free", "Key_Free_Books", true)));
        // Holds the last reported from, the last reported to, and the number of reports; -1 means
        // nothing has been reported yet.
        final int[] moved = {-1, -1, 0};
        HomeSectionAdapter adapter = new HomeSectionAdapter(context, R.layout.shelf_home_section_item, items,
                new DragListener() {
                    @Override
                    public void onItemMoved(int from, int to) {
                        moved[0] = from;
                        moved[1] = to;
                        moved[2]++;
                    }
                });
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);

        DragAdapter drag = new DragAdapter(adapter);
        // The holder for Key_Recent_Books is kept for the whole drag, although its adapter
        // position changes under it.
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(0);
        drag.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
        // After the first move the list is Downloaded, Recent, Free. Laying out again refreshes
        // the holders, so position 2 returns Free's holder, the next row below the dragged one.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        // The second move gives Downloaded, Free, Recent, which the key checks below expect.
        drag.onMove(list, dragged, list.findViewHolderForAdapterPosition(2));
        // clearView ends the drag. The single report spans the whole drag, 0 to 2, not each step
        // (0 to 1, then 1 to 2).
        drag.clearView(list, dragged);

        assertEquals("Key_Downloaded_Books", items.get(0).getKey());
        assertEquals("Key_Free_Books", items.get(1).getKey());
        assertEquals("Key_Recent_Books", items.get(2).getKey());
        assertEquals(0, moved[0]);
        assertEquals(2, moved[1]);
        assertEquals(1, moved[2]);
    }
}
