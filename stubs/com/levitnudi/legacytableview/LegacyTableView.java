/*
 * Stand-in for the LegacyTableView library view: a small working replacement written from its
 * callers. It is a vertical ScrollView holding a HorizontalScrollView holding a TableLayout.
 * build() lays out the title as a header row on a top-to-bottom gradient and cuts the content
 * into rows with as many cells as the title has. Every cell is a TextView whose text is the cell
 * text, so the built rows can be read back by ordinary view traversal. Title and content also
 * pass through static buffers: insert appends, read returns what was inserted since the last read
 * and empties that buffer.
 */
package com.levitnudi.legacytableview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LegacyTableView extends ScrollView {
    /**
     * Theme whose colours come from the setters (the only theme this stand-in has).
     */
    public static final int CUSTOM = 1;
    /**
     * Text alignment that centres the cell text.
     */
    public static final int CENTER = Gravity.CENTER;

    private static final List<String> titleBuffer = new ArrayList<>();
    private static final List<String> contentBuffer = new ArrayList<>();

    private static final int GRID_COLOR = Color.parseColor("#D0D0D0");
    private static final int CONTENT_BACKGROUND = Color.WHITE;
    private static final int CONTENT_TEXT_COLOR = Color.parseColor("#333333");
    private static final int TITLE_TEXT_COLOR = Color.WHITE;

    private final TableLayout tableLayout;
    private int theme = CUSTOM;
    private String[] title = new String[0];
    private String[] content = new String[0];
    private float titleTextSizePx;
    private float contentTextSizePx;
    private int titleGravity = CENTER;
    private int contentGravity = CENTER;
    private int headerTopColor = Color.parseColor("#496aa9");
    private int headerBottomColor = Color.parseColor("#496aa9");
    private int tablePaddingDp = 8;

    public LegacyTableView(Context context) {
        this(context, null);
    }

    public LegacyTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleTextSizePx = spToPx(14);
        contentTextSizePx = spToPx(13);
        setFillViewport(true);
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.setFillViewport(true);
        tableLayout = new TableLayout(context);
        tableLayout.setBackgroundColor(GRID_COLOR);
        horizontal.addView(tableLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(horizontal, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends titles to the static title buffer.
     */
    public static void insertLegacyTitle(String... titles) {
        synchronized (titleBuffer) {
            if (titles != null) {
                titleBuffer.addAll(Arrays.asList(titles));
            }
        }
    }

    /**
     * Returns the titles inserted since the last read and empties the title buffer.
     */
    public static String[] readLegacyTitle() {
        synchronized (titleBuffer) {
            String[] result = titleBuffer.toArray(new String[0]);
            titleBuffer.clear();
            return result;
        }
    }

    /**
     * Appends cells to the static content buffer, row after row.
     */
    public static void insertLegacyContent(String... cells) {
        synchronized (contentBuffer) {
            if (cells != null) {
                contentBuffer.addAll(Arrays.asList(cells));
            }
        }
    }

    /**
     * Returns the cells inserted since the last read and empties the content buffer.
     */
    public static String[] readLegacyContent() {
        synchronized (contentBuffer) {
            String[] result = contentBuffer.toArray(new String[0]);
            contentBuffer.clear();
            return result;
        }
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void setTitle(String[] title) {
        this.title = title == null ? new String[0] : title.clone();
    }

    public void setContent(String[] content) {
        this.content = content == null ? new String[0] : content.clone();
    }

    /**
     * Header text size in pixels.
     */
    public void setTitleTextSize(int px) {
        this.titleTextSizePx = px;
    }

    /**
     * Cell text size in pixels.
     */
    public void setContentTextSize(int px) {
        this.contentTextSizePx = px;
    }

    /**
     * Gravity of the header text, e.g. CENTER.
     */
    public void setTitleTextAlignment(int alignment) {
        this.titleGravity = alignment;
    }

    /**
     * Gravity of the cell text, e.g. CENTER.
     */
    public void setContentTextAlignment(int alignment) {
        this.contentGravity = alignment;
    }

    /**
     * Top colour of the header gradient, e.g. "#496aa9".
     */
    public void setHeaderBackgroundLinearGradientTOP(String colour) {
        this.headerTopColor = Color.parseColor(colour);
    }

    /**
     * Bottom colour of the header gradient.
     */
    public void setHeaderBackgroundLinearGradientBOTTOM(String colour) {
        this.headerBottomColor = Color.parseColor(colour);
    }

    /**
     * Padding inside every cell, in dp.
     */
    public void setTablePadding(int padding) {
        this.tablePaddingDp = padding;
    }

    /**
     * Replaces whatever was shown with the header row (when there is a title) and the content rows.
     * Each content row holds as many cells as the title has (one when there is no title); a short
     * last row is filled up with empty cells.
     */
    public void build() {
        tableLayout.removeAllViews();
        int columns = title.length > 0 ? title.length : 1;
        if (title.length > 0) {
            TableRow header = new TableRow(getContext());
            header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{headerTopColor, headerBottomColor}));
            for (String text : title) {
                header.addView(newCell(text, titleTextSizePx, titleGravity, TITLE_TEXT_COLOR, Color.TRANSPARENT));
            }
            tableLayout.addView(header);
        }
        for (int start = 0; start < content.length; start += columns) {
            TableRow row = new TableRow(getContext());
            for (int c = 0; c < columns; c++) {
                int index = start + c;
                String text = index < content.length ? content[index] : "";
                row.addView(newCell(text, contentTextSizePx, contentGravity, CONTENT_TEXT_COLOR, CONTENT_BACKGROUND));
            }
            tableLayout.addView(row);
        }
        requestLayout();
        invalidate();
    }

    private TextView newCell(String text, float textSizePx, int gravity, int textColor, int background) {
        TextView cell = new TextView(getContext());
        cell.setText(text == null ? "" : text);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        cell.setGravity(gravity);
        cell.setTextColor(textColor);
        cell.setBackgroundColor(background);
        int padding = dpToPx(tablePaddingDp);
        cell.setPadding(padding, padding, padding, padding);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        // One-pixel gaps let the table's grey background show as grid lines.
        params.setMargins(0, 0, 1, 1);
        cell.setLayoutParams(params);
        return cell;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()));
    }

    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }
}
