/*
 * Helpers for viewer marker notes and the pop-up menu near a selection. validateText checks a note
 * against a length cap and a resource list of forbidden strings, with buildForbiddenMessage
 * turning that list into readable text. computeMenuPosition, computeArrowPoint and
 * isInsideTouchArea do screen geometry around a touch point and a selection point, where -1
 * coordinates mean a point is absent. mergeMarkers collects the stored markers that overlap a
 * given one, widens that item to their combined span and settles its note.
 */
package app.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.exception.BookmarkException;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import app.model.PurchaseItem;
import app.shelf.BookmarkStore;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ViewerUtil {
    /**
     * Returns 0 when the text passes, 1 when too long, 2 when it holds a forbidden string; on
     * failure outResourceId[0] gets the string resource and outMessage gets text appended, not
     * replaced.
     */
    public static int validateText(Context context, String text, int[] outResourceId, StringBuilder outMessage) {
        // Counted in code points, so a character outside the Basic Multilingual Plane counts once;
        // this check runs first, so text both too long and forbidden returns 1.
        if (StringUtils.codePointLength(text) > 100) {
            outResourceId[0] = R.string.bl_marker_note_too_long;
            outMessage.append(context.getString(R.string.bl_marker_note_too_long_dirty));
            return 1;
        }
        String[] deleteStrArray = context.getResources().getStringArray(R.array.marker_note_delete_tag_string);
        // Stops at the first forbidden string found, though the message lists them all.
        for (int i = 0; i < deleteStrArray.length; i++) {
            if (text.contains(deleteStrArray[i])) {
                outResourceId[0] = R.string.bl_marker_note_not_input_delete_tag;
                outMessage.append(buildForbiddenMessage(context));
                return 2;
            }
        }
        return 0;
    }

    /**
     * Returns the menu's top-left corner, or (-1, -1) when activity or view is null or neither
     * point is given.
     */
    public static Point computeMenuPosition(ViewerBaseActivity activity, View anchoredView, int touchX, int touchY, int selectX, int selectY, boolean isAlignLeft, boolean isHorizontal) {
        View view = anchoredView;
        Point point = new Point(-1, -1);
        if (activity == null || anchoredView == null) {
            return point;
        }
        Rect displayRect = new Rect();
        anchoredView.getWindowVisibleDisplayFrame(displayRect);
        int displayRight = displayRect.right;
        int displayBottom = displayRect.bottom;
        // Menu size is the anchored view's bottom and right edges less its top and left padding.
        int menuHeight = anchoredView.getBottom() - view.getPaddingTop();
        int menuWidth = view.getRight() - view.getPaddingLeft();
        Rect size = activity.getSelectPointSize();
        int gradationOffset;
        if (size != null) {
            // Twice the selection marker's extent along the text flow, e.g. a marker 20 px high in
            // horizontal mode gives 40; 50 applies when no size is known.
            gradationOffset = isHorizontal ? (int) (((float) size.bottom) * 2.0f) : (int) (((float) size.right) * 2.0f);
        } else {
            LogUtil2.logForced("notArrowerSize=" + size);
            gradationOffset = 50;
        }
        // With no size an empty Rect is used, so the rect terms below add 0.
        Rect rect = size != null ? size : new Rect();
        Rect candidateRect = new Rect(-1, -1, -1, -1);
        ArrayList<Integer> arrayOccupyX = new ArrayList(0);
        ArrayList<Integer> arrayOccupyY = new ArrayList(0);
        // Candidates go in order of preference: left-aligned tries below then above the selection,
        // then above then below the touch; otherwise the touch comes first. Each X centres the
        // menu on its point.
        if (isAlignLeft) {
            if (!(selectY == -1 || selectX == -1)) {
                arrayOccupyX.add(Integer.valueOf(selectX - (menuWidth / 2)));
                arrayOccupyY.add(Integer.valueOf(rect.bottom + selectY + gradationOffset));
            }
            if (!(selectY == -1 || selectX == -1)) {
                arrayOccupyX.add(Integer.valueOf(selectX - (menuWidth / 2)));
                arrayOccupyY.add(Integer.valueOf((selectY - menuHeight) - gradationOffset));
            }
            if (!(touchY == -1 || touchX == -1)) {
                arrayOccupyX.add(Integer.valueOf(touchX - (menuWidth / 2)));
                arrayOccupyY.add(Integer.valueOf((touchY - rect.bottom) - menuHeight) - gradationOffset);
            }
            if (!(touchY == -1 || touchX == -1)) {
                arrayOccupyX.add(Integer.valueOf(touchX - (menuWidth / 2)));
                arrayOccupyY.add(Integer.valueOf(gradationOffset + touchY));
            }
        } else {
            if (!(touchY == -1 || touchX == -1)) {
                arrayOccupyX.add(Integer.valueOf(touchX - (menuWidth / 2)));
                arrayOccupyY.add(Integer.valueOf((touchY - rect.bottom) - menuHeight) - gradationOffset);
            }
            if (!(touchY == -1 || touchX == -1)) {
                arrayOccupyX.add(Integer.valueOf(touchX - (menuWidth / 2)));
                arrayOccupyY.add(Integer.valueOf(gradationOffset + touchY));
            }
            if (!(selectY == -1 || selectX == -1)) {
                arrayOccupyX.add(Integer.valueOf(selectX - (menuWidth / 2)));
                arrayOccupyY.add(Integer.valueOf(rect.bottom + selectY + gradationOffset));
            }
            if (!(selectY == -1 || selectX == -1)) {
                arrayOccupyX.add(Integer.valueOf(selectX - (menuWidth / 2)));
                arrayOccupyY.add(Integer.valueOf((selectY - menuHeight) - gradationOffset));
            }
        }
        // X is clamped into [0, displayRight - menuWidth]; with menuWidth 200 and displayRight
        // 1080, touchX 50 gives -50 and becomes 0, touchX 1050 gives 950 and becomes 880.
        for (int i2 = 0; i2 < arrayOccupyX.size(); i2++) {
            if (arrayOccupyX.get(i2).intValue() < 0) {
                arrayOccupyX.set(i2, 0);
            } else if (arrayOccupyX.get(i2).intValue() > displayRight - menuWidth) {
                arrayOccupyX.set(i2, Integer.valueOf(displayRight - menuWidth));
            }
        }
        // Candidates that leave the display or cover the touch/selection points are marked with -1
        for (int i3 = 0; i3 < arrayOccupyY.size(); i3++) {
            // Each candidate is tested with a 5 px margin on every side; only vertical bounds are
            // checked since X is already clamped.
            candidateRect.set(arrayOccupyX.get(i3).intValue() - 5, arrayOccupyY.get(i3).intValue() - 5, arrayOccupyX.get(i3).intValue() + menuWidth + 5, arrayOccupyY.get(i3).intValue() + menuHeight + 5);
            if (candidateRect.bottom > displayBottom || candidateRect.top < 0) {
                arrayOccupyY.set(i3, Integer.valueOf(-1));
            } else {
                if (candidateRect.contains(touchX, touchY)) {
                    arrayOccupyY.set(i3, Integer.valueOf(-1));
                } else if (candidateRect.contains(rect.right + touchX, touchY) || candidateRect.contains(touchX, touchY - rect.bottom) || candidateRect.contains(rect.right + touchX, touchY - rect.bottom)) {
                    arrayOccupyY.set(i3, Integer.valueOf(-1));
                } else {
                    if (candidateRect.contains(selectX, selectY)) {
                        arrayOccupyY.set(i3, Integer.valueOf(-1));
                    } else if (candidateRect.contains(rect.right + selectX, selectY) || candidateRect.contains(selectX, rect.bottom + selectY) || candidateRect.contains(rect.right + selectX, rect.bottom + selectY)) {
                        arrayOccupyY.set(i3, Integer.valueOf(-1));
                    }
                }
            }
        }
        // Candidates come in pairs, so the count is 0, 2 or 4 and this fails only when no point
        // was given.
        if (arrayOccupyX.size() > 1) {
            // If every candidate was rejected, the last one is returned with Y -1; otherwise the
            // loop picks the first survivor.
            point.set(arrayOccupyX.get(arrayOccupyX.size() - 1).intValue(), arrayOccupyY.get(arrayOccupyY.size() - 1).intValue());
            for (int i4 = 0; i4 < arrayOccupyY.size(); i4++) {
                if (arrayOccupyY.get(i4).intValue() != -1) {
                    point.set(arrayOccupyX.get(i4).intValue(), arrayOccupyY.get(i4).intValue());
                    break;
                }
            }
        }
        arrayOccupyY.clear();
        arrayOccupyX.clear();
        return point;
    }

    /**
     * Offset of (x, y) from the view corner the arrow attaches to, e.g. horizontal, left-aligned,
     * view left 100, bottom 500, point (130, 450) gives (30, 50).
     */
    public static Point computeArrowPoint(boolean isHorizontal, boolean isAlignLeft, View anchoredView, int x, int y) {
        View view = anchoredView;
        // Both adjustments are a size times 0.0f, i.e. 0.
        int adjustGradationWidth = (int) (((float) anchoredView.getWidth()) * 0.0f);
        int adjustGradationHeight = (int) (((float) anchoredView.getHeight()) * 0.0f);
        if (isHorizontal) {
            return isAlignLeft ? new Point(x - (view.getLeft() - adjustGradationWidth), view.getBottom() - y) : new Point((view.getRight() + adjustGradationWidth) - x, y - view.getTop());
        }
        return isAlignLeft ? new Point(view.getRight() - x, (view.getBottom() + adjustGradationHeight) - y) : new Point(x - view.getLeft(), y - (view.getTop() - adjustGradationHeight));
    }

    /**
     * A tab becomes a readable resource string, since a raw tab would not show in the message.
     */
    private static String buildForbiddenMessage(Context context) {
        StringBuilder forbiddenStr = new StringBuilder();
        String[] deleteStrArray = context.getResources().getStringArray(R.array.marker_note_delete_tag_string);
        for (int i = 0; i < deleteStrArray.length; i++) {
            String temp = deleteStrArray[i];
            if (temp.equals("\t")) {
                temp = context.getString(R.string.bl_tab_character_for_force_log);
            }
            forbiddenStr.append(temp);
        }
        return String.format(context.getString(R.string.bl_marker_note_not_input_tab_tag), new Object[]{new String(forbiddenStr)});
    }

    /**
     * Grows the view's bounds by twice its width and height towards one side horizontally and one
     * vertically; e.g. a 40 by 40 view at (100, 100), horizontal and left-aligned, covers (100,
     * 20) to (220, 140).
     */
    public static boolean isInsideTouchArea(boolean isHorizontal, boolean isAlignLeft, View anchoredView, int touchX, int touchY) {
        View view = anchoredView;
        float width = anchoredView.getWidth();
        float height = anchoredView.getHeight();
        Rect touchArea;
        if (isHorizontal) {
            touchArea = isAlignLeft
                    ? new Rect(view.getLeft() - (int) (width * 0.0f), view.getTop() - (int) (height * 2.0f), view.getRight() + (int) (width * 2.0f), view.getBottom() + (int) (height * 0.0f))
                    : new Rect(view.getLeft() - (int) (width * 2.0f), view.getTop() - (int) (height * 0.0f), view.getRight() + (int) (width * 0.0f), view.getBottom() + (int) (height * 2.0f));
        } else {
            touchArea = isAlignLeft
                    ? new Rect(view.getLeft() - (int) (width * 2.0f), view.getTop() - (int) (height * 2.0f), view.getRight() + (int) (width * 0.0f), view.getBottom() + (int) (height * 0.0f))
                    : new Rect(view.getLeft() - (int) (width * 0.0f), view.getTop() - (int) (height * 0.0f), view.getRight() + (int) (width * 2.0f), view.getBottom() + (int) (height * 2.0f));
        }
        return touchArea.contains(touchX, touchY);
    }

    /**
     * Besides returning the matches, it updates item in place and writes the noted-match count to
     * arrMatchNumInfo[0].
     */
    public static ArrayList mergeMarkers(String titleId, String volNo, PurchaseItem item, int[] arrMatchNumInfo) throws BookmarkException {
        ArrayList al = new ArrayList();
        BookmarkStore bookmarkStore = BookmarkStore.getInstance();
        long youngStartOffset = item.getStartOffset();
        long oldEndOffset = item.getEndOffset();
        String lastMatchedMarkerNoteText = item.getNote();
        String[] whereAttr = {titleId, volNo, String.valueOf(item.getMarkerIndex()), String.valueOf(youngStartOffset), String.valueOf(oldEndOffset)};
        // The three queries append to one list: markers starting inside the item's range, ending
        // inside it, or enclosing it, all with the same title, volume and marker index and not
        // delete-reserved. Nothing here removes a marker returned twice.
        bookmarkStore.queryMarkers("title_id=? and vol_no =? and delete_reserved =0 and marker_index =? and marker_startoffset >=? and marker_startoffset <=?", whereAttr, "marker_endoffset desc ", al);
        bookmarkStore.queryMarkers("title_id=? and vol_no =? and delete_reserved =0 and marker_index =? and marker_endoffset >=? and marker_endoffset <=?", whereAttr, "marker_startoffset asc ", al);
        bookmarkStore.queryMarkers("title_id=? and vol_no =? and delete_reserved =0 and marker_index =? and marker_startoffset <=? and marker_endoffset >=?", whereAttr, "update_date asc ", al);
        // The span widens to cover every match: item 100–200 with matches 80–150 and 180–260
        // becomes 80–260, start to setDuration, end to setSize.
        Iterator it = al.iterator();
        while (it.hasNext()) {
            youngStartOffset = Math.min(youngStartOffset, ((PurchaseItem) it.next()).getStartOffset());
        }
        item.setDuration(youngStartOffset);
        Iterator it2 = al.iterator();
        while (it2.hasNext()) {
            oldEndOffset = Math.max(oldEndOffset, ((PurchaseItem) it2.next()).getEndOffset());
        }
        item.setSize(oldEndOffset);
        // Both branches count list entries with a non-empty note.
        arrMatchNumInfo[0] = 0;
        if ("".equals(lastMatchedMarkerNoteText)) {
            // Take the note of the most recently updated matching marker
            long youngestTimestamp = 0;
            Iterator it3 = al.iterator();
            while (it3.hasNext()) {
                PurchaseItem m = (PurchaseItem) it3.next();
                if (!"".equals(m.getNote())) {
                    arrMatchNumInfo[0] = arrMatchNumInfo[0] + 1;
                    long compareTimestamp = bookmarkStore.parseDate(m.getUpdateDate());
                    if (youngestTimestamp < compareTimestamp) {
                        lastMatchedMarkerNoteText = new String(m.getNote());
                        youngestTimestamp = compareTimestamp;
                    }
                }
            }
            item.setNote(lastMatchedMarkerNoteText);
        } else {
            Iterator it6 = al.iterator();
            while (it6.hasNext()) {
                PurchaseItem m2 = (PurchaseItem) it6.next();
                if (!"".equals(m2.getNote())) {
                    arrMatchNumInfo[0] = arrMatchNumInfo[0] + 1;
                }
            }
        }
        return al;
    }

    /**
     * Removes line feeds only; carriage returns stay.
     */
    public static String stripNewlines(String value) {
        return value.replace("\n", "");
    }
}
