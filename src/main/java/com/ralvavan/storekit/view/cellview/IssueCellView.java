/*
 * Issue cell that extends the base cell in two ways: it fills a subtitle view from an
 * IssueCellViewDTO and loads the cover from the issue's best source instead of the DTO's image id.
 * The base updateModel ends by calling updateCover, so both overrides run in one bind.
 */
package com.ralvavan.storekit.view.cellview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;

/**
 * Cell of an issue: the cover of its best source, its name and its subtitle (date).
 */
public class IssueCellView extends StoreKitCellView {

    protected TextView _subtitleView;

    public IssueCellView(Context context) {
        super(context);
    }

    public IssueCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Found after inflation, so the layout must hold a TextView with id sk_cellview_subtitle
        // before an issue DTO is bound.
        _subtitleView = (TextView) findViewById(R.id.sk_cellview_subtitle);
    }

    @Override
    public void updateModel(StoreKitCellViewDTO model) {
        super.updateModel(model);
        if (model instanceof IssueCellViewDTO) {
            _subtitleView.setText(((IssueCellViewDTO) model).getSubtitle());
        }
    }

    @Override
    protected void updateCover(Point size) {
        // Other DTO types leave the cover as it was; the requested size comes from getCoverSize in
        // the base class.
        if (_model instanceof IssueCellViewDTO) {
            CoverURL coverURL = IssueKioskUtils.getCoverURLFromBestSource(getContext(), ((IssueCellViewDTO) _model).getIssueKiosk(), size);
            _coverView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        }
    }
}
