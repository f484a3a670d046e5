/*
 * A keypad ViewGroup that holds the typed passcode as a string and reports key presses to one
 * PasswordListener. onFinishInflate wires the inflated children to a shared click handler that
 * dispatches on each child's tag. onMeasure gives all children the same cell size and stores it,
 * and onLayout places child i at column i % cols and row i / cols with that stored size, so layout
 * relies on measure having run first.
 */
package com.bradador.call_autocallrecorder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bradador.call_autocallrecorder.ResourceIds;

/**
 * Passcode keypad: lays its children out in a cols x rows grid, row by row. Each child is a key
 * whose tag is a digit "0".."9", "delete", "clear", "ok" or "cancel".
 */
public class PasswordView extends ViewGroup {

    /**
     * onPasswordChanged is the only callback that receives the text; the others read it with
     * getPassword if needed.
     */
    public interface PasswordListener {
        void onInputStarted();
        void onPasswordChanged(String password);
        void onInputConfirmed();
        void onPasswordCleared();
        void onPasswordDeleted();
        void onInputCancelled();
    }

    private int cols;
    private int rows;
    private int horizontalSpacing;
    private int verticalSpacing;
    /**
     * When true each cell takes the smaller of its width and height, and the grid is centred.
     */
    private boolean squareChildren;
    private int cellWidth;
    private int cellHeight;
    private String password = "";
    private PasswordListener listener;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.PasswordView);
        // Both counts are clamped to at least 1, so the divisions in onMeasure and onLayout never
        // divide by zero; defaults give a 3 by 5 grid.
        cols = Math.max(1, a.getInt(ResourceIds.Styleable.PasswordView_cols, 3));
        rows = Math.max(1, a.getInt(ResourceIds.Styleable.PasswordView_rows, 5));
        horizontalSpacing = a.getDimensionPixelSize(ResourceIds.Styleable.PasswordView_horizontalSpacing, 0);
        verticalSpacing = a.getDimensionPixelSize(ResourceIds.Styleable.PasswordView_verticalSpacing, 0);
        squareChildren = a.getBoolean(ResourceIds.Styleable.PasswordView_squareChildren, false);
        a.recycle();
    }

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Replaces the text without a callback, so listeners may call it from their callbacks.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Empties the text without a callback.
     */
    public void clearPassword() {
        password = "";
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            // Only children present at inflation get the handler; views added later are not wired.
            getChildAt(i).setOnClickListener(keyClickListener);
        }
    }

    private OnClickListener keyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing tag becomes "null", which matches no branch, so an untagged child does
            // nothing.
            String key = String.valueOf(v.getTag());
            if (key.equals("delete")) {
                // Delete on an empty passcode leaves it empty but still calls onPasswordDeleted.
                if (password.length() > 0) {
                    password = password.substring(0, password.length() - 1);
                }
                if (listener != null) listener.onPasswordDeleted();
            } else if (key.equals("clear")) {
                password = "";
                if (listener != null) listener.onPasswordCleared();
            } else if (key.equals("ok")) {
                // ok and cancel leave the text alone; the listener decides what to do with it.
                if (listener != null) listener.onInputConfirmed();
            } else if (key.equals("cancel")) {
                if (listener != null) listener.onInputCancelled();
            } else if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
                // Fires only for the first digit after the text was empty, before the digit is
                // appended.
                if (password.isEmpty() && listener != null) listener.onInputStarted();
                password += key;
                if (listener != null) listener.onPasswordChanged(password);
            }
        }
    };

    /**
     * Without an exact height each cell is at most as tall as it is wide.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Example: width 300, no padding, 3 cols and spacing 15 give (300 - 30) / 3 = 90 px per
        // cell.
        cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - (cols - 1) * horizontalSpacing) / cols);
        cellHeight = cellWidth;
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            int fit = Math.max(0, (MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - (rows - 1) * verticalSpacing) / rows);
            // EXACTLY fills the given height; AT_MOST also caps the cell at its width, so keys
            // don't grow taller than wide.
            cellHeight = heightMode == MeasureSpec.EXACTLY ? fit : Math.min(fit, cellWidth);
        }
        if (squareChildren) {
            // Example: cells 90 wide and 60 high become 60 by 60; onLayout then centres the
            // narrower grid.
            cellWidth = cellHeight = Math.min(cellWidth, cellHeight);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        // Unless the height is exact, the view wraps the grid plus padding.
        int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                : getPaddingTop() + getPaddingBottom() + rows * cellHeight + (rows - 1) * verticalSpacing;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int gridWidth = cols * cellWidth + (cols - 1) * horizontalSpacing;
        int gridHeight = rows * cellHeight + (rows - 1) * verticalSpacing;
        // Spare space is split evenly on both sides; negative space is clamped to 0, so the grid
        // then starts at the padding.
        int left = getPaddingLeft() + Math.max(0, (r - l - getPaddingLeft() - getPaddingRight() - gridWidth) / 2);
        int top = getPaddingTop() + Math.max(0, (b - t - getPaddingTop() - getPaddingBottom() - gridHeight) / 2);
        for (int i = 0; i < getChildCount(); i++) {
            int x = left + (i % cols) * (cellWidth + horizontalSpacing);
            int y = top + (i / cols) * (cellHeight + verticalSpacing);
            getChildAt(i).layout(x, y, x + cellWidth, y + cellHeight);
        }
    }
}
