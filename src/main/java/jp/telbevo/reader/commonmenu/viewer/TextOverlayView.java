/*
 * Collects the characters a page renderer passes to drawText, tracks a selected run marked by the
 * default colour, and paints that run with its neighbours in a shadowed strip along one edge of
 * the view. Each drawText call may record the glyph, may restart or ignore input when the position
 * jumps back, and on the first selected glyph loads the surrounding text from XmdfPageDrawInfos
 * and finds the selection in it. onDraw lays items out from the view centre: stacked in a column
 * for LEFT and RIGHT, in a row for TOP and BOTTOM. The items list is the shared state, guarded by
 * its own monitor. Every onDraw sets dirty, so the next drawText starts a fresh list; the text
 * size stays zero until initialize runs.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.util.LogUtil2;
import app.util.PageColorFilter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import jp.telbevo.reader.R;
import jp.co.welrirel.android.xmdf.depend.XmdfPageDrawInfos;

/**
 * Implements the drawText callback of TextLineRenderer, so one object both receives glyphs and
 * displays them.
 */
public class TextOverlayView extends View implements TextLineRenderer {
    /**
     * Pixel size applied to each item's paint before it is measured or drawn; configure sets it to
     * 55dp.
     */
    private int textSize;

    public enum Orientation {
        LEFT, TOP, RIGHT, BOTTOM
    }

    /**
     * LEFT and RIGHT stack items vertically in the strip; TOP and BOTTOM lay them out in a row.
     */
    private Orientation orientation = Orientation.LEFT;

    public enum Direction {
        FORWARD, BACKWARD
    }

    /**
     * FORWARD starts the layout just after the selection; BACKWARD starts at the selection's first
     * item.
     */
    private Direction direction = Direction.FORWARD;

    /**
     * Strip bounds, built lazily by setDrawRect and cleared by setOrientation so the next draw
     * rebuilds them for the new edge.
     */
    private Rect drawRect = null;
    /**
     * Sizes passed to initialize, used for the strip and for hit tests; they are independent of
     * the size seen in onSizeChanged.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Fill behind ordinary characters; it also replaces any item colour that equals a highlight
     * colour.
     */
    private int textBackGroundColor = quantizeColor(Color.WHITE);

    /**
     * View centre from onSizeChanged; the first forward item is placed here.
     */
    private int startX = 0, startY = 0;

    /**
     * Inclusive indexes of the selected run within items, or -1 when nothing is selected.
     */
    private int selectedStart = -1;
    private int selectedEnd = -1;

    /**
     * CharItem entries in reading order; its monitor guards the list and the selection across
     * drawText, onDraw and state swaps.
     */
    private final ArrayList items = new ArrayList();

    /**
     * After prepareItem this is the current item's own Paint, so typeface and size changes land on
     * that item's copy.
     */
    private Paint textPaint = new Paint();
    private final Paint highlightPaint = new Paint();

    /**
     * Advance and line height of the item last passed to prepareItem; drawItem and the layout
     * loops read them.
     */
    private float charAdvance = 0;
    private float lineHeight = 0;

    /**
     * Set after every onDraw, including when no selection exists; the next drawText then clears
     * items and pendingItems.
     */
    private boolean dirty = true;

    /**
     * Colours from resources, quantized in initialize; items in either colour are painted with the
     * background colour.
     */
    private int highlightColor = 0;
    private int highlightColor2 = 0;
    /**
     * Position of the last accepted glyph, compared with the next one to detect a jump back to an
     * earlier place.
     */
    private int prevX = 0;
    private int prevY = 0;
    /**
     * Line height from the latest drawText paint; static, so it is shared by every instance and
     * feeds the position test used when sizeByText is false.
     */
    private static float lastLineHeight;

    private final int layoutMode;
    /**
     * Selects which of the two position-jump tests drawText applies.
     */
    private boolean sizeByText = true;

    /**
     * Width and height of the reference glyph 〓 at textSize; markHeight bounds the upward column
     * pass.
     */
    private float markWidth = 0;
    private float markHeight = 0;
    /**
     * Strip thickness, 60dp each way; a row of grouped characters is centred within columnWidth.
     */
    private float columnWidth = 0;
    private float columnHeight = 0;

    private Paint.FontMetrics fontMetrics;

    /**
     * Gap between columnHeight and the line height, and half of it, used to centre row items
     * vertically.
     */
    private float spacing = 0f;
    private float centerOffset = 0f;

    /**
     * Per-item offsets inside a column: xOffset moves the glyph, xOffsetAlt the highlight's left
     * edge, xStart its right edge; drawLines sets them per character of a group and zeroes them
     * between lines.
     */
    private float xOffset = 0f;
    private float xOffsetAlt = 0f;

    private float xStart = 0f;

    /**
     * Quantizes the highlight colours to RGB565 precision, applies the colour mode to the
     * background and the dark and light colours, then configures sizes. Quantizing again leaves a
     * colour unchanged, so repeat calls are harmless to the highlight colours.
     */
    public void initialize(
            TextOverlayView.Orientation orientation,
            int viewWidth,
            int viewHeight,
            boolean sizeByText,
            int textBackGroundColor,
            boolean darkMode) {

        this.darkMode = darkMode;

        highlightColor = quantizeColor(this.highlightColor);
        highlightColor2 = quantizeColor(this.highlightColor2);

        textBackGroundColor = PageColorFilter.applyColorMode(textBackGroundColor);
        // darkColor and lightColor are static, so this changes them for every instance.
        darkColor = PageColorFilter.applyColorMode(Color.BLACK);
        lightColor = PageColorFilter.applyColorMode(Color.WHITE);

        configure(orientation, viewWidth, viewHeight, sizeByText, textBackGroundColor);
    }

    /**
     * Item last loaded by prepareItem; drawItem and the canvas transform helpers read its rotation
     * and offsets.
     */
    private CharItem currentItem;

    public static int darkColor = Color.BLACK;
    public static int lightColor = Color.WHITE;

    /**
     * Snapshot taken by saveState; savedSelectedStart of -1 means no snapshot, which makes
     * swapSavedState return without change.
     */
    private final ArrayList savedItems = new ArrayList();
    private int savedSelectedStart = -1;
    private int savedSelectedEnd = -1;
    /**
     * Default-coloured glyphs received since the last dirty reset, used by syncPendingColors to
     * recolour items after a direction change.
     */
    private final ArrayList pendingItems = new ArrayList();
    private boolean darkMode = false;
    /**
     * Fills the strip with a drop shadow; its colour is chosen anew in each onDraw.
     */
    private final Paint shadowPaint = new Paint();
    private final Paint auxPaint = new Paint();

    /**
     * Exchanges the live items and selection with the snapshot, so the live state becomes the new
     * snapshot and two swaps restore the original.
     */
    private void swapSavedState() {
        synchronized (items) {


            if (savedSelectedStart == -1) {
                return;
            }

            // The copy is taken first because clearing items before the exchange would lose its
            // contents.
            ArrayList tmpItems = new ArrayList(items);
            items.clear();
            items.addAll(savedItems);
            savedItems.clear();
            savedItems.addAll(tmpItems);

            int tmpSel = selectedStart;

            selectedStart = savedSelectedStart;

            savedSelectedStart = tmpSel;

            tmpSel = selectedEnd;

            selectedEnd = savedSelectedEnd;

            savedSelectedEnd = tmpSel;


        }
    }

    /**
     * Rounds to the nearest pixel: 55dp at density 1.5 gives 82.5 + 0.5, truncated to 83.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Gives each item the colour of the first pending glyph with the same characters and position;
     * items without a match keep their colour. Work grows with items times pending entries.
     */
    private void syncPendingColors() {
        synchronized (this.items) {

            Iterator it = this.items.iterator();

            while (it.hasNext()) {
                CharItem item = (CharItem) it.next();

                Iterator pendingIt = this.pendingItems.iterator();

                while (pendingIt.hasNext()) {

                    CharItem pendingItem = (CharItem) pendingIt.next();


                    if (java.util.Arrays.equals(item.chars, pendingItem.chars) &&
                            item.posX == pendingItem.posX && item.posY == pendingItem.posY) {
                        item.color = pendingItem.color;
                        break;

                    }
                }
            }
        }
    }

    // Reduces the color to RGB565 precision with full alpha
    public static int quantizeColor(int color) {

        // Input alpha is discarded. Example: white 0xFFFFFFFF keeps red 0xF8, green 0xFC and blue
        // 0xF8, giving 0xFFF8FCF8.
        int alpha = 0xFF000000;
        int red = (color & 0x00FF0000) >> 16;
        int green = (color & 0x0000FF00) >> 8;
        int blue = color & 0x000000FF;

        red = red & 0xF8;
        green = green & 0xFC;
        blue = blue & 0xF8;

        return alpha | (red << 16) | (green << 8) | blue;
    }

    /**
     * Row layout for the TOP and BOTTOM strips.
     */
    private void drawTopBottom(Canvas canvas) {


        if (this.direction == Direction.FORWARD) {

            drawForwardItems(canvas);

        } else {

            drawBackwardItems(canvas);
        }

    }

    /**
     * Draws a row through the view centre: items from startIndex onward go rightward from startX
     * until past the view width, then items from endIndex down to 0 go leftward. The callers pass
     * adjacent indexes, so both halves meet at startX.
     */
    private void drawRange(Canvas canvas, int startIndex, int endIndex) {
        int i = startIndex;
        float xpos = startX;

        // Every item in a row shares the strip's top edge as its y.
        float ypos = drawRect.top;

        while (i < this.items.size() && xpos < getWidth()) {

            prepareItem(i);

            // Recomputed per item because lineHeight depends on that item's font; drawItem uses it
            // to centre the glyph within columnHeight.
            spacing = columnHeight - lineHeight;

            centerOffset = spacing / 2;

            drawItem(canvas, i, xpos, ypos);

            xpos += this.charAdvance;

            i++;
        }
        xpos = startX;

        int j = endIndex;

        while (j > -1 && ypos > -markWidth) {

            prepareItem(j);

            spacing = columnHeight - lineHeight;
            centerOffset = spacing / 2;

            // Steps left before drawing, since this item ends where the previously drawn one
            // began.
            xpos -= this.charAdvance;

            drawItem(canvas, j, xpos, ypos);

            j--;
        }
    }


    /**
     * The item after the selection is drawn at the centre going right; the selection and
     * everything before it extend left.
     */
    private void drawForwardItems(Canvas canvas) {
        drawRange(canvas, selectedEnd + 1, selectedEnd);
    }

    /**
     * The first selected item sits at the centre going right; earlier items extend left.
     */
    private void drawBackwardItems(Canvas canvas) {

        drawRange(canvas, selectedStart, selectedStart - 1);
    }

    /**
     * Loads item index into the shared drawing state: points textPaint at its paint, sets typeface
     * and size, picks the highlight colour and measures advance and line height. drawItem relies
     * on this having run for the same index.
     */
    private void prepareItem(int index) {

        CharItem item = (CharItem) this.items.get(index);
        this.currentItem = item;
        this.textPaint = item.paint;
        this.textPaint.setTypeface(item.typeface);
        this.textPaint.setTextSize(this.textSize);

        // In dark mode every glyph uses darkColor and every highlight uses lightColor, except
        // items still holding the default selection colour, whose highlight keeps that colour.
        if (this.darkMode) {
            this.textPaint.setColor(darkColor);

            if (this.currentItem.color != 0xFF98CCF8) {
                this.highlightPaint.setColor(lightColor);
            } else {
                this.highlightPaint.setColor(this.currentItem.color);
            }
        } else {
            // This rewrites the stored colour of the item, so later draws and a snapshot sharing
            // the object see the background colour.
            if (this.currentItem.color == highlightColor || this.currentItem.color == highlightColor2) {
                this.currentItem.color = this.textBackGroundColor;
            }

            if (this.highlightPaint.getColor() != this.currentItem.color) {
                this.highlightPaint.setColor(this.currentItem.color);
            }
        }
        // measureChar gives full-width characters an advance of exactly textSize.
        this.charAdvance = measureChar(this.textPaint, this.currentItem.chars);

        this.fontMetrics = this.textPaint.getFontMetrics();
        this.lineHeight = this.fontMetrics.descent - this.fontMetrics.ascent;
    }

    /**
     * Draws the highlight box and glyph of item i at the given top-left, transforming the canvas
     * for vertical or rotated items; save and restore confine each transform to this item.
     */
    private void drawItem(Canvas canvas, int i, float xPosition, float yPosition) {

        RectF highlightRect;
        float[] textPos;

        canvas.save();

        textPos = new float[]{0, 0};

        // Vertical items are mirrored and rotated; others go by rotation 0, 180, or any other
        // value handled as 90.
        if (this.currentItem.vertical) {


            mirrorAndRotate(canvas, i, xPosition, yPosition);


            // The box height adds up to columnWidth.
            highlightRect = new RectF(
                    xPosition,
                    yPosition,
                    xPosition + this.charAdvance,
                    yPosition + this.lineHeight + (this.columnWidth - this.lineHeight));

            // The item's offsets are fractions of the advance and line height that shift the glyph
            // inside its box.
            textPos[0] = xPosition + this.charAdvance * this.currentItem.descentOffset;
            textPos[1] = yPosition - this.fontMetrics.ascent +
                    (this.lineHeight * this.currentItem.ascentOffset) + (this.columnWidth - this.markHeight) / 2f;

        } else {

            switch (this.currentItem.rotation) {
                case 0:
                    // With xOffsetAlt and xStart zero the box spans the advance and the line
                    // height plus spacing; drawLines widens it for grouped and lone items.
                    highlightRect = new RectF(
                            xPosition + xOffsetAlt,
                            yPosition,
                            xPosition + this.charAdvance + xStart,
                            yPosition + this.lineHeight + spacing
                    );

                    textPos[0] = xPosition + xOffset + (this.charAdvance * this.currentItem.ascentOffset);
                    textPos[1] = yPosition + centerOffset - fontMetrics.ascent + (this.markHeight * this.currentItem.descentOffset);

                    break;


                case 180:


                    // Rotated half a turn about the cell centre, so the glyph offsets are
                    // subtracted rather than added.
                    rotateCanvas(canvas, i, xPosition, yPosition);

                    canvas.drawRect(xPosition - xStart, yPosition + lineHeight + spacing, xPosition + this.charAdvance, yPosition, this.highlightPaint);

                    highlightRect = new RectF(
                            xPosition - xStart,
                            yPosition + this.lineHeight + spacing,
                            xPosition + this.charAdvance,
                            yPosition);

                    textPos[0] = xPosition - xOffset - this.charAdvance * this.currentItem.ascentOffset;
                    textPos[1] = yPosition - centerOffset - fontMetrics.ascent -
                            (this.markHeight * this.currentItem.descentOffset);

                    break;

                case 90:
                default:
                    // Any rotation other than 0 and 180 lands here and turns by the item's own
                    // angle.
                    rotateAndShift(canvas, i, xPosition, yPosition);

                    highlightRect = new RectF(xPosition,
                            yPosition - (this.columnWidth - this.lineHeight), xPosition + this.charAdvance, yPosition + this.lineHeight);


                    textPos[0] = xPosition - this.lineHeight * this.currentItem.descentOffset;
                    textPos[1] = yPosition -
                            fontMetrics.ascent - this.charAdvance * this.currentItem.ascentOffset
                            - (this.columnWidth - this.lineHeight) / 2f;

                    break;
            }

        }
        canvas.drawRect(highlightRect, this.highlightPaint);


        char[] drawChars = this.currentItem.chars;
        // chars holds one or two characters, a NUL second entry meaning one; index 1 is read, so
        // at least two entries are required.
        int drawCount = drawChars[1] == '\0' ? 1 : 2;

        canvas.drawText(drawChars, 0, drawCount, textPos[0], textPos[1], this.textPaint);

        // Emphasized items are drawn a second time one pixel to the right, thickening the strokes.
        if (CharItem.isEmphasized(this.currentItem)) {
            float emphasisOffset = 1f;
            textPos[0] += emphasisOffset;
            drawChars = this.currentItem.chars;
            drawCount = drawChars[1] == '\0' ? 1 : 2;
            canvas.drawText(drawChars, 0, drawCount, textPos[0], textPos[1], this.textPaint);
        }

        canvas.restore();
    }

    /**
     * Turns the canvas by the item's rotation about the centre of its advance-by-line-height cell.
     */
    private void rotateCanvas(Canvas canvas, int index, float x, float y) {

        canvas.rotate(currentItem.rotation, x + charAdvance / 2, y + lineHeight / 2);
    }

    /**
     * After the turn, shifts by half the difference of advance and line height on both axes: an
     * advance of 40 and line height of 30 shift by 5 each way.
     */
    private void rotateAndShift(Canvas canvas, int index, float x, float y) {

        canvas.rotate(currentItem.rotation, x + charAdvance / 2, y + lineHeight / 2);
        canvas.translate((charAdvance - lineHeight) / 2, (charAdvance - lineHeight) / 2);
    }

    /**
     * Flips horizontally and shifts so the cell from x to x plus advance lands mirrored at x plus
     * d to x plus advance plus d, with y moved by d, where d is half of lineHeight minus advance;
     * then rotates by 360 minus the item's rotation. setMatrix replaces the canvas matrix
     * outright, and drawItem's restore puts the previous one back.
     */
    private void mirrorAndRotate(Canvas canvas, int index, float x, float y) {

        Matrix m = new Matrix();
        m.postScale(-1, 1);
        m.postTranslate(x * 2 + charAdvance + (lineHeight - charAdvance) / 2, (lineHeight - charAdvance) / 2);
        m.postRotate(360 - currentItem.rotation, x + charAdvance / 2, y + lineHeight / 2);
        canvas.setMatrix(m);
    }

    /**
     * Column layout for the LEFT and RIGHT strips.
     */
    private void drawLeftRight(Canvas canvas) {

        if (this.direction == Direction.FORWARD) {

            drawForwardLayout(canvas);

        } else {

            drawBackwardLayout(canvas);
        }

    }

    /**
     * Draws a column through the view centre: items from startIndex go downward from startY, items
     * from endIndex down to 0 go upward. Consecutive unrotated, non-vertical items with equal posY
     * form a group sharing one line, centred across columnWidth; after a line, rotation-90 items
     * step by their advance, others by line height.
     */
    private void drawLines(Canvas canvas, int startIndex, int endIndex) {

        int i = startIndex;
        float xpos = drawRect.left;

        float ypos = startY;

        // Items left in the current group for the downward and upward passes, counting the one
        // being drawn; zero means the next item starts a new group.
        int spreadCount = 0;
        int spreadCount2 = 0;
        float totalHorizWidth = 0f;
        float totalHorizWidth2 = 0f;

        while (i < this.items.size() && ypos < getHeight()) {
            prepareItem(i);

            // At a group start, sums the advances of the following items that stay unrotated,
            // non-vertical and on the same posY.
            if (spreadCount == 0) {
                totalHorizWidth = this.charAdvance;

                spreadCount = 1;

                for (int k = i; k < this.items.size(); k++) {
                    if (k + 1 < this.items.size()) {

                        if (((CharItem) this.items.get(k)).rotation == 0 && ((CharItem) this.items.get(k + 1)).rotation == 0) {
                            if (((CharItem) this.items.get(k)).vertical || ((CharItem) this.items.get(k + 1)).vertical) {
                                break;
                            }

                            if (((CharItem) this.items.get(k)).posY != ((CharItem) this.items.get(k + 1)).posY) {
                                break;
                            }
                            totalHorizWidth = totalHorizWidth + ((CharItem) this.items.get(k + 1)).measureWidth(textSize);

                            spreadCount = spreadCount + 1;

                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // The first glyph of a group starts at half the free space while its box starts at
                // the column's left edge.
                if (spreadCount != 1) {


                    xStart = (columnWidth - totalHorizWidth) / 2f;
                    xOffset = xStart;
                    xOffsetAlt = 0;
                } else {

                    // A lone item's box spans the whole column and its glyph is centred:
                    // columnWidth 60 and advance 20 give xStart 40 and xOffset 20.
                    xStart = columnWidth - this.charAdvance;
                    xOffset = (columnWidth - totalHorizWidth) / 2f;
                    xOffsetAlt = 0;
                }
            } else if (spreadCount == 1) {

                // The group's last item extends its box to the column's right edge. Example:
                // columnWidth 60 and two items of 20 give xStart 10 first; after that item xStart
                // is 30, and this adds 10, so the second box runs from 30 to 20 + 40 = 60.
                xStart += (columnWidth - totalHorizWidth) / 2f;
            }

            drawItem(canvas, i, xpos, ypos);

            // ypos moves to the next line only after the group's last item.
            if (spreadCount > 0) spreadCount--;

            if (spreadCount == 0) {
                xOffsetAlt = 0;
                xOffset = 0;
                xStart = 0f;

                ypos += (this.currentItem.rotation == 90) ?
                        this.charAdvance : this.lineHeight;

            } else {
                // 同一列に文字を続ける場合
                xOffset += this.charAdvance;
                xStart += this.charAdvance;

                // The next box starts where this one ended, so a group's boxes tile the column
                // without gaps.
                xOffsetAlt = xStart;
            }

            i++;
        }

        // The upward pass restarts at startY and steps up before drawing, so the endIndex item
        // sits just above the startIndex item.
        int k = endIndex;
        ypos = startY;

        // Stops at index 0 or once ypos is more than one mark height above the top edge.
        while (k > -1 && ypos > -markHeight) {


            prepareItem(k);
            // Within a group only the x offsets move, by the advance prepareItem has just measured
            // for this item.
            if (spreadCount2 != 0) {

                xOffset -= this.charAdvance;
                xOffsetAlt -= this.charAdvance;

                xStart = xOffsetAlt;
            } else {
                xOffset = 0f;
                xStart = 0f;

                xOffsetAlt = 0f;

                ypos -= (this.currentItem.rotation == 90) ?
                        this.charAdvance : this.lineHeight;

            }

            // Going upward a group is met at its last item, so the offsets place that item at the
            // right end of the centred group. Example: columnWidth 60 with A and B of 20: B gets
            // xOffset 10 + 20 = 30 and a box from 30 to 60; A then gets xOffset 10 and a box from
            // 0 to 30, as in the downward pass.
            if (spreadCount2 == 0) {
                totalHorizWidth2 = this.charAdvance;

                spreadCount2 = 1;

                for (int j = k; j > -1; j--) {

                    if (j - 1 > -1) {
                        if (((CharItem) this.items.get(j)).rotation == 0 && ((CharItem) this.items.get(j - 1)).rotation == 0) {
                            if (((CharItem) this.items.get(j)).vertical || ((CharItem) this.items.get(j - 1)).vertical) {
                                break;
                            }

                            if (((CharItem) this.items.get(j)).posY != ((CharItem) this.items.get(j - 1)).posY) {
                                break;
                            }
                            totalHorizWidth2 = totalHorizWidth2 + ((CharItem) this.items.get(j - 1)).measureWidth(textSize);

                            spreadCount2 = spreadCount2 + 1;

                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (spreadCount2 != 1) {
                    xStart = columnWidth - this.charAdvance;

                    xOffset = (columnWidth - totalHorizWidth2) / 2f + (totalHorizWidth2 - this.charAdvance);
                    xOffsetAlt = xOffset;

                } else {
                    xStart = columnWidth - this.charAdvance;
                    xOffset = (columnWidth - totalHorizWidth2) / 2f + (totalHorizWidth2 - this.charAdvance);
                    xOffsetAlt = 0f;
                }

            } else if (spreadCount2 == 1) {

                // Clearing xOffsetAlt starts the box of the group's first item at the column's
                // left edge.
                xOffsetAlt = 0f;
            }
            drawItem(canvas, k, xpos, ypos);

            if (spreadCount2 > 0) spreadCount2--;

            k--;

        }


    }


    /**
     * Walks back to the first item of the group containing selectedStart, so that whole group is
     * drawn at the centre; spreadCount counts the items stepped over.
     */
    private void drawBackwardLayout(Canvas canvas) {


        int shiftedStart = this.selectedStart;
        int spreadCount = 0;

        while (shiftedStart > 0) {

            CharItem byteItem = ((CharItem) this.items.get(shiftedStart));

            CharItem byteItem2 = (CharItem) this.items.get(shiftedStart - 1);

            if (byteItem.posY == byteItem2.posY &&
                    byteItem.rotation == 0 && byteItem2.rotation == 0) {

                if (byteItem.vertical || byteItem2.vertical) {
                    break;
                }
                spreadCount++;
                shiftedStart -= 1;

            } else {
                break;
            }
        }
        drawLines(canvas, this.selectedStart - spreadCount, this.selectedStart - spreadCount - 1);
    }

    /**
     * Walks past the rest of the group containing selectedEnd, so the downward pass starts with
     * the following group and the selection's group ends just above the centre.
     */
    private void drawForwardLayout(Canvas canvas) {
        int spreadCount = 0;

        int shiftedEnd = this.selectedEnd;
        while (shiftedEnd < this.items.size() - 1) {
            if (
                    ((CharItem) this.items.get(shiftedEnd)).posY == ((CharItem) this.items.get(shiftedEnd + 1)).posY &&
                            ((CharItem) this.items.get(shiftedEnd)).rotation == 0 && ((CharItem) this.items.get(shiftedEnd + 1)).rotation == 0
            ) {
                if (((CharItem) this.items.get(shiftedEnd)).vertical || ((CharItem) this.items.get(shiftedEnd + 1)).vertical) {
                    break;
                }

                spreadCount++;
                shiftedEnd += 1;
            } else {
                break;
            }

        }

        drawLines(canvas, this.selectedEnd + spreadCount + 1, this.selectedEnd + spreadCount);
    }


    /**
     * Builds the strip once per orientation, measuring the reference glyph with the given paint
     * set to the first item's typeface; the paint passed in is changed, and items must be
     * non-empty.
     */
    private void setDrawRect(Paint paint) {

        if (this.drawRect == null) {


            paint.setTypeface(((CharItem) this.items.get(0)).typeface);

            paint.setTextSize(this.textSize);

            this.markWidth = paint.measureText("〓");
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            this.markHeight = (fontMetrics.descent - fontMetrics.ascent);

            this.drawRect = new Rect();

            switch (this.orientation) {
                case TOP:

                    // TOP and BOTTOM span the full width with columnHeight thickness, LEFT and
                    // RIGHT the full height with columnWidth; RIGHT and BOTTOM sit against the far
                    // edge.
                    this.drawRect.set(0, 0, this.viewWidth, (int) this.columnHeight);

                    break;

                case LEFT:

                    this.drawRect.set(0, 0, (int) this.columnWidth, this.viewHeight);

                    break;

                case RIGHT:

                    this.drawRect.set(this.viewWidth - (int) this.columnWidth, 0, this.viewWidth, this.viewHeight);

                    break;

                case BOTTOM:

                    this.drawRect.set(0, this.viewHeight - (int) this.columnHeight, this.viewWidth, this.viewHeight);

                    break;

                default:
                    break;


            }
        }


    }


    /**
     * Clearing drawRect makes setDrawRect rebuild the strip and remeasure the glyph on the next
     * draw.
     */
    private void setOrientation(Orientation orientation) {

        this.orientation = orientation;

        this.drawRect = null;
    }


    /**
     * Treats characters above '~' as full width, with an advance equal to the text size, except
     * U+00A5, U+203E and U+FF61 to U+FF9F, which are measured. Only chars[0] is considered, so a
     * two-character item is sized by its first.
     */
    public static float measureChar(Paint paint, char[] chars) {


        float advance;
        if (chars[0] > '~' && chars[0] != '\u00a5' && chars[0] != '\u203e' &&
                (chars[0] < '\uff61' || chars[0] > '\uff9f')) {

            advance = paint.getTextSize();

        } else {

            advance = paint.measureText(String.valueOf(chars[0]));

        }

        return advance;
    }


    /**
     * Highlight colours are forced opaque here and quantized later by initialize; both strip
     * dimensions start at 60dp.
     */
    public TextOverlayView(Context context) {
        super(context);

        layoutMode = 1;


        this.highlightColor = ContextCompat.getColor(context, R.color.overlay_highlight_primary) |  0xFF000000;
        this.highlightColor2 = ContextCompat.getColor(context, R.color.overlay_highlight_secondary) | 0xFF000000;

        this.columnWidth = dpToPx(60);
        this.columnHeight = dpToPx(60);


        try {
            // Calls setLayerType through reflection with type 1, the value of
            // View.LAYER_TYPE_SOFTWARE; a missing method or a null is ignored, other failures are
            // logged, and construction continues either way.
            View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class}).invoke(this, new Object[]{1, null});
        } catch (NoSuchMethodException e) {
        } catch (NullPointerException e) {
        } catch (IllegalArgumentException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (IllegalAccessException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (InvocationTargetException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }


    /**
     * One glyph with its position, drawing attributes and colour. The constructor copies chars and
     * the paint, so later changes by the caller don't reach the item; drawing code changes its
     * paint and colour.
     */
    public static class CharItem {
        public char[] chars;

        /**
         * Page coordinates from the renderer; with chars they identify a glyph when matching
         * selections and pending colours.
         */
        public int posX;
        public int posY;
        public int color;
        public Paint paint;


        public boolean vertical;
        public int rotation;

        public float ascentOffset;
        public float descentOffset;

        public Typeface typeface;
        private final boolean emphasized;

        public CharItem(
                int posX,
                int posY,
                char[] chars,
                Paint paint,
                int color,
                boolean vertical,
                int rotation,
                float ascentOffset,
                float descentOffset,
                Typeface typeface,
                boolean mark) {

            this.posX = posX;
            this.posY = posY;
            this.chars = chars.clone();

            this.paint = new Paint(paint);
            this.color = color;
            this.vertical = vertical;
            this.rotation = rotation;
            this.ascentOffset = ascentOffset;
            this.descentOffset = descentOffset;

            this.typeface = typeface;
            this.emphasized = mark;

        }

        static boolean isEmphasized(CharItem charByte) {

            return charByte.emphasized;
        }

        /**
         * Sets the size on the item's own paint before measuring, leaving that size in place.
         */
        public float measureWidth(float textSize) {

            paint.setTextSize(textSize);

            return measureChar(paint, chars);
        }
    }

    /**
     * This colour marks a glyph as part of the selection throughout drawText and prepareItem.
     */
    public static boolean isDefaultColor(int color) {
        return color == 0xFF98CCF8;
    }

    /**
     * The snapshot lists share CharItem objects with items, so a colour change to an item shows in
     * both.
     */
    private void saveState() {
        synchronized (items) {
            savedItems.clear();
            savedItems.addAll(items);
            savedSelectedStart = selectedStart;
            savedSelectedEnd = selectedEnd;


        }
    }


    /**
     * Records default-coloured glyphs as pending, handles a jump back in position by restarting or
     * ignoring, then on the first default-coloured glyph loads surrounding text and finds the
     * selection in it, or grows the selection when the glyph matches the next item, and requests a
     * redraw.
     */
    @Override
    public void drawText(
            int posX,
            int posY,

            char[] chars,
            Paint paint,
            int color,
            boolean vertical,
            int rotation,
            float ascentOffset,
            float descentOffset,
            Typeface typeface,
            int charCount,

            boolean moonMark) {

        synchronized (this.items) {


            // A draw has happened since the last call, so this glyph starts a fresh list.
            if (this.dirty) {

                reset();

                this.pendingItems.clear();

            }


            if (isDefaultColor(color)) {

                // A glyph equal in chars and position to the last pending one is skipped, so
                // repeated draws of one glyph add a single entry.
                if (!(this.pendingItems.size() > 0 &&
                        ((CharItem) this.pendingItems.get(this.pendingItems.size() - 1)).posX == posX &&
                        ((CharItem) this.pendingItems.get(this.pendingItems.size() - 1)).posY == posY &&
                        java.util.Arrays.equals(((CharItem) this.pendingItems.get(this.pendingItems.size() - 1)).chars, chars))) {

                    CharItem newItem = (new CharItem(posX, posY, chars, paint, color, vertical, rotation, ascentOffset, descentOffset, typeface, moonMark));

                    this.pendingItems.add(newItem);
                }

            }


            float charWidth;

            if (sizeByText) {
                // Rotated glyphs use the line height as their width.
                if (rotation != 0) charWidth = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
                else charWidth = measureChar(paint, chars);

                // A jump back: left of the previous glyph on the same or an earlier line, or on a
                // later line more than one character width to its left.
                if ((
                        (this.prevY > posY && this.prevX > posX) ||
                                (this.prevY == posY && this.prevX > posX) ||
                                (this.prevY < posY && this.prevX > posX + charWidth)
                )) {

                    // Forward mode snapshots the first selection before discarding it, so a later
                    // direction change can bring it back through swapSavedState.
                    if (isDefaultColor(color)) {


                        if (this.direction == Direction.FORWARD) {
                            if (this.savedSelectedStart == -1) saveState();

                            reset();

                        } else {
                            if (this.selectedStart == -1) {
                                reset();
                            }
                        }
                    } else {
                        // While a selection exists, a non-selection glyph that jumps back is
                        // dropped without updating prevX and prevY; otherwise the list restarts.
                        if (this.direction == Direction.FORWARD) {
                            if (this.selectedStart != -1) {
                                return;
                            }

                            reset();
                        } else {
                            if (this.selectedStart != -1) {
                                return;
                            }

                            reset();
                        }

                    }


                }

                this.prevY = posY;
                this.prevX = posX;

            } else {


                // Jump test without text sizing: moved left, same x but lower, more than one line
                // height lower, or in spread mode moving right while going up.
                if ((this.prevX > posX) ||
                        (this.prevX == posX && this.prevY < posY) ||
                        (this.prevX <= posX && this.prevY + lastLineHeight < posY) || ((XmdfPageDrawInfos.isSpread() && this.prevX < posX && this.prevY > posY))) {


                    if (isDefaultColor(color)) {


                        if (this.direction == Direction.FORWARD) {
                            if (this.savedSelectedStart == -1) saveState();

                            reset();

                        } else {

                            if (this.selectedStart == -1) {
                                reset();
                            }
                        }


                    } else {
                        if (this.direction == Direction.FORWARD) {

                            if (this.selectedStart != -1) {
                                return;
                            }

                            reset();
                        } else {

                            if (this.selectedStart != -1) {
                                return;
                            }

                            reset();
                        }
                    }

                }

                this.prevX = posX;
                this.prevY = posY;
            }

            final Paint.FontMetrics fontMetrics = paint.getFontMetrics();

            // Stored statically for the next call's position test.
            lastLineHeight = fontMetrics.descent - fontMetrics.ascent;

            int modeColor = PageColorFilter.applyColorMode(color);


            // The comparison uses the mode-adjusted colour; a match stores the background colour,
            // which is no longer the default colour.
            if (modeColor == this.highlightColor || modeColor == this.highlightColor2) color = this.textBackGroundColor;

            if (isDefaultColor(color)) {


                if (this.selectedStart == -1) {

                    // Adds text for this position and charCount / 2 entries (3 gives 1) from
                    // XmdfPageDrawInfos; the list must hold CharItem objects, as every access
                    // casts to it.
                    appendTailItems(posX, posY, charCount);

                    // Counts from -1 up to the first item at this position: matching the third
                    // item yields 2, and with no match the index ends at the last item.
                    for (Iterator it = this.items.iterator(); it.hasNext(); ) {

                        CharItem charByte = (CharItem) it.next();
                        this.selectedStart += 1;
                        if (charByte.posX == posX && charByte.posY == posY) break;
                    }
                    this.selectedEnd = this.selectedStart;

                } else {


                    // At the list's end the selection can't grow; returning here also skips
                    // postInvalidate and leaves dirty set.
                    if (this.items.size() - 1 <= this.selectedEnd) {
                        return;
                    }

                    // The selection grows only when this glyph equals the next item in chars and
                    // position; otherwise selectedEnd stays.
                    CharItem charByte = (CharItem) this.items.get(this.selectedEnd + 1);

                    if (java.util.Arrays.equals(charByte.chars, chars) && charByte.posX == posX && charByte.posY == posY) {


                        this.selectedEnd += 1;
                    }


                }

                // The selection's last item takes this glyph's colour.
                CharItem charByte = (CharItem) this.items.get(this.selectedEnd);
                charByte.color = color;
                this.items.set(this.selectedEnd, charByte);
            }

            // postInvalidate works off the UI thread; clearing dirty keeps later calls in this
            // pass adding to the same list.
            postInvalidate();

            this.dirty = false;
        }
    }


    private void appendTailItems(int x, int y, int charCount) {
        ArrayList tails = XmdfPageDrawInfos.getTailStrings(x, y, charCount / 2);
        this.items.addAll(tails);

    }


    /**
     * Stores the geometry and background, sets textSize to 55dp for every orientation, measures
     * the reference glyph with the default typeface, zeroes the layout offsets and sets the
     * orientation, which clears the strip.
     */
    private void configure(
            Orientation orientation,
            int viewWidth,
            int viewHeight,
            boolean sizeByText,
            int textBackGroundColor) {

        this.textBackGroundColor = textBackGroundColor;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        this.sizeByText = sizeByText;

        switch (orientation) {
            case RIGHT:
            case LEFT:
                this.textSize = dpToPx(55);
                break;

            default:
                this.textSize = dpToPx(55);

        }

        Paint tmpPaint = new Paint();
        tmpPaint.setTextSize(this.textSize);

        // Because the strip is cleared below, setDrawRect remeasures these with the first item's
        // typeface on the next draw.
        this.markWidth = tmpPaint.measureText("〓");
        Paint.FontMetrics fontMetrics = tmpPaint.getFontMetrics();
        this.markHeight = fontMetrics.descent - fontMetrics.ascent;

        this.spacing = 0f;
        this.centerOffset = 0f;
        this.xOffset = 0f;
        this.xOffsetAlt = 0f;
        this.xStart = 0f;

        setOrientation(orientation);
    }


    /**
     * Clears only the live list and selection; the snapshot and pending glyphs remain.
     */
    public void reset() {
        this.items.clear();
        this.selectedStart = (this.selectedEnd = -1);
    }

    /**
     * Without a selection nothing is painted. Otherwise fills the strip with a shadowed background
     * and lays out items for the orientation under the items lock; either way dirty ends up set.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (this.darkMode) {
            shadowPaint.setColor(lightColor);
        } else {
            shadowPaint.setColor(this.textBackGroundColor);
        }

        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Shadow radius 90, shifted right by 8dp, black with alpha 0x4C.
        shadowPaint.setShadowLayer(90, dpToPx(8), 0, 0x4C000000);


        if (this.selectedStart == -1 || this.selectedEnd == -1) {
            LogUtil2.logNotice("onDraw", "mSelectedIndexStart : " + this.selectedStart +
                    ", mSelectedIndexEnd : " + this.selectedEnd);
            this.dirty = true;

            return;
        }

        synchronized (this.items) {
            // A set selection index means items held at least one entry when it was counted, so
            // the first item is read for the strip's typeface.
            setDrawRect(((CharItem) this.items.get(0)).paint);

            canvas.drawRect(this.drawRect, this.shadowPaint);

            switch (this.orientation) {

                case LEFT:

                    drawLeftRight(canvas);

                    break;
                case TOP:

                    drawTopBottom(canvas);

                    break;
                case RIGHT:

                    drawLeftRight(canvas);

                    break;
                case BOTTOM:

                    drawTopBottom(canvas);

                    break;
                default:
                    break;

            }
        }
        this.dirty = true;
    }

    /**
     * Zero sizes are ignored so the centre keeps its previous value.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (width == 0 || height == 0) {
            return;
        }

        this.startX = (width / 2);
        this.startY = (height / 2);
    }

    /**
     * Also drops the snapshot, so the next forward restart saves a new one.
     */
    public void resetAll() {

        reset();

        this.savedItems.clear();

        this.savedSelectedStart = (this.savedSelectedEnd = -1);
    }


    /**
     * A touch inside the current strip moves it to the opposite edge and redraws; touches
     * elsewhere are ignored. Example: LEFT with columnWidth 120 and x 50 switches to RIGHT.
     * Nothing happens until initialize has given positive sizes.
     */
    public void switchOrientationAt(float x, float y) {

        if (this.viewWidth <= 0 || this.viewHeight <= 0) {
            return;
        }


        switch (this.orientation) {

            case LEFT:

                if (x < this.columnWidth)
                    setOrientation(Orientation.RIGHT);
                else return;
                break;
            case TOP:
                if (y < this.columnHeight)
                    setOrientation(Orientation.BOTTOM);
                else return;

                break;
            case RIGHT:
                if (x > this.viewWidth - this.columnWidth)
                    setOrientation(Orientation.LEFT);
                else return;

                break;
            case BOTTOM:
                if (y > this.viewHeight - this.columnHeight)
                    setOrientation(Orientation.TOP);
                else return;

                break;
            default:

                return;

        }

        postInvalidate();
    }

    /**
     * On a real change, swaps in the snapshot and reapplies pending colours before storing the
     * direction; setting the current direction only stores it.
     */
    public void setDirection(Direction direction) {


        if (direction != this.direction) {


            swapSavedState();
            syncPendingColors();
        }


        this.direction = direction;

    }

    /**
     * Stores the colour as given, without the colour mode that initialize applies.
     */
    public void setTextBackGroundColor(int color) {

        this.textBackGroundColor = color;
    }


}
