/*
 * Shows one library title and opens the issues library for it when clicked. updateModel stores the
 * DTO and sets the name and the separator, which is hidden on the last row. onClick reads that
 * stored DTO, so clicks before the first update do nothing.
 */
package com.ralvavan.afdptemplatenextgen.library.view.title;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.activities.NextGenIssuesLibraryActivity;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

/**
 * A title of the library (layouts library_title_item_left_view and library_title_item_right_view):
 * opens the issues of the title the user owns
 */
public class LibraryTitleItemView extends LinearLayout implements StoreKitGenericItemInterface<LibraryTitleItemView.LibraryTitleItemDTO>, View.OnClickListener {

    protected TextView _titleName;
    protected View _separator;
    /**
     * Held for onClick; it stays null until updateModel runs.
     */
    protected LibraryTitleItemDTO _data;

    /**
     * A title and whether it is the last of the list
     */
    public static class LibraryTitleItemDTO {
        private final Title _title;
        private final boolean _isLast;

        public LibraryTitleItemDTO(Title title, boolean isLast) {
            _title = title;
            _isLast = isLast;
        }

        public Title getTitle() {
            return _title;
        }

        public boolean isLast() {
            return _isLast;
        }
    }

    public LibraryTitleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _titleName = (TextView) findViewById(R.id.library_title_name);
        _separator = findViewById(R.id.library_title_separator);
        // The whole row is the click target, registered once the child views have been found.
        setOnClickListener(this);
    }

    @Override
    public void updateModel(LibraryTitleItemDTO data) {
        _data = data;
        // Expects a non-null DTO that holds a title.
        _titleName.setText(data.getTitle().getName());
        _separator.setVisibility(data.isLast() ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (_data != null) {
            Intent intent = new Intent(getContext(), NextGenIssuesLibraryActivity.class);
            intent.putExtra("currentTitleId", _data.getTitle().getId());
            // String.valueOf turns a null name into the text "null" instead of a null extra.
            intent.putExtra("currentTitleName", String.valueOf(_data.getTitle().getName()));
            getContext().startActivity(intent);
        }
    }
}
