/*
 * An EditText for the URL bar that keeps its own list of text watchers, so it can set text without
 * running them, and shows one right-hand compound drawable whose kind, held in rightIcon, decides
 * what a tap on it does. The show methods pick the icon through setRightIcon, which sizes the
 * drawable; onTouchEvent reads rightIcon back to send a tap on that area to the engine picker, to
 * clearing, or to the cancel listener. Focus changes are passed to the focus listener, and
 * suggestion queries go to the SuggestionsController once one has been set.
 */
package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.controller.SuggestionsController;
import nu.draranor.inbrowser.lib.handler.SearchEngineHandler;

/**
 * The URL bar's text field. Its right-hand icon is the search engine's in search mode (tapping it
 * lets the user pick another engine) and a clear icon while it is focused.
 */
public class UrlInputField extends AppCompatEditText {

    /**
     * Called only when the clear icon is tapped while the field is already empty.
     */
    public interface OnReloadStopIconPressedListener {
        void cancelInput();
    }

    /**
     * Called on every focus change, after the view itself has handled it.
     */
    public interface TextfieldOnFocusListener {
        void onTextFieldFocus(boolean hasFocus);
    }

    /**
     * What a tap on the right-hand drawable does; with NONE, taps on that area go to the text as
     * usual.
     */
    private enum RightIcon {NONE, SEARCH, CLEAR}

    private RightIcon rightIcon = RightIcon.NONE;
    /**
     * Copy of the watchers registered on the view, made on the first add, because the view's own
     * list cannot be read back.
     */
    private List<TextWatcher> watchers;
    private OnReloadStopIconPressedListener onReloadStopIconPressedListener;
    private TextfieldOnFocusListener textfieldOnFocusListener;
    private SuggestionsController suggestionsController;

    public UrlInputField(Context context) {
        super(context);
    }

    public UrlInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Both lists must stay in step, since setTextWithoutTriggerSuggestions detaches and
        // re-adds only what is in watchers.
        if (watchers == null) {
            watchers = new ArrayList<>();
        }
        watchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        // watchers is null until the first add, so it is only touched when present; super still
        // runs, so the view drops the watcher either way.
        if (watchers != null) {
            watchers.remove(watcher);
        }
        super.removeTextChangedListener(watcher);
    }

    /**
     * Sets the text with the text watchers detached, so no suggestions are fetched for it. Text
     * starting with a tag is HTML and is shown styled. The cursor goes to the end while the field
     * is focused and to the start otherwise, so a shown address begins with its domain.
     */
    public void setTextWithoutTriggerSuggestions(String text) {
        // A copy is walked, and detaching goes through super rather than the override, so watchers
        // keeps its content; the same watchers are re-added at the end in the same order.
        List<TextWatcher> detached = watchers == null ? new ArrayList<TextWatcher>() : new ArrayList<>(watchers);
        for (TextWatcher watcher : detached) {
            super.removeTextChangedListener(watcher);
        }
        // Only a first character of '<' chooses the Html.fromHtml path; any other text, including
        // HTML that starts with a space, is set as plain text.
        if (text.startsWith("<")) {
            setText(Html.fromHtml(text));
        } else {
            setText(text);
        }
        setSelection(hasFocus() ? length() : 0);
        for (TextWatcher watcher : detached) {
            super.addTextChangedListener(watcher);
        }
    }

    public void setSuggestionsController(SuggestionsController suggestionsController) {
        this.suggestionsController = suggestionsController;
    }

    public void hideSuggestions() {
        if (suggestionsController != null) {
            suggestionsController.hideSuggestions();
        }
    }

    public boolean isSuggestionsShowing() {
        // False while no controller is set; otherwise it reads the controller's
        // isSuggestionsShowing field directly.
        return suggestionsController != null && suggestionsController.isSuggestionsShowing;
    }

    public void showSearchIconBasedOnUrl(String url) {
        // The engine icon is chosen from the URL by SearchEngineHandler, not from the current
        // engine as in showSearch.
        setRightIcon(RightIcon.SEARCH, SearchEngineHandler.getSearchEngineIconBasedOnUrl(url));
    }

    public void showSearch() {
        setRightIcon(RightIcon.SEARCH, SearchEngineHandler.getCurrentSearchEngine().getIcon());
    }

    /**
     * An address being typed gets no engine icon.
     */
    public void showBrowse() {
        hideRightDrawable();
    }

    /**
     * Unfocused, nothing changes and the icon shown before stays.
     */
    public void showClear() {
        if (hasFocus()) {
            setRightIcon(RightIcon.CLEAR, ContextCompat.getDrawable(getContext(), R.drawable.ic_clear));
        }
    }

    public void hideRightDrawable() {
        setRightIcon(RightIcon.NONE, null);
    }

    public void showCursor() {
        setCursorVisible(true);
    }

    public void setOnReloadStopIconPressedListener(OnReloadStopIconPressedListener listener) {
        this.onReloadStopIconPressedListener = listener;
    }

    public void setTextfieldOnFocusListener(TextfieldOnFocusListener listener) {
        this.textfieldOnFocusListener = listener;
    }

    /**
     * Every icon change goes through here, so rightIcon and the drawable shown always change
     * together. setCompoundDrawables draws with the drawable's own bounds, so they are set first
     * to a urlbar_icon_size square; mutate() gives this field its own drawable state. Only the
     * right slot is filled, so any left, top or bottom drawable is removed, and a null drawable
     * leaves none at all.
     */
    private void setRightIcon(RightIcon icon, Drawable drawable) {
        rightIcon = icon;
        if (drawable != null) {
            drawable = drawable.mutate();
            int size = getResources().getDimensionPixelSize(R.dimen.urlbar_icon_size);
            drawable.setBounds(0, 0, size, size);
        }
        setCompoundDrawables(null, null, drawable, null);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // super runs first, so hasFocus() already gives the new state when the listener is called.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (textfieldOnFocusListener != null) {
            textfieldOnFocusListener.onTextFieldFocus(focused);
        }
    }

    /**
     * A tap on the right-hand icon is the icon's action and does not reach the text: the engine
     * icon opens the engine list; the clear icon empties the field, or ends the input when it is
     * empty already.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
        // icon.
        Drawable right = getCompoundDrawables()[2];
        // The hit area runs from the icon's left edge to the view's right edge; e.g. width 500,
        // right padding 16 and a 48 px icon make any x of 436 or more a tap on the icon.
        if (right != null && rightIcon != RightIcon.NONE
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            // Every event in the area is consumed, so the text never sees the press, but the
            // action runs once, on ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (rightIcon == RightIcon.SEARCH) {
                    SearchEngineHandler.showSearchEngineOptions(getContext(), this);
                } else if (length() > 0) {
                    setText("");
                } else if (onReloadStopIconPressedListener != null) {
                    onReloadStopIconPressedListener.cancelInput();
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
