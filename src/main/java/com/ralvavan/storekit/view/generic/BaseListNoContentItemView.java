/*
 * Shows an icon and a message when a list has nothing to display, choosing them from a pair of
 * error type and optional message. Each constructor ends in init, which inflates the layout into
 * this view and keeps the icon and text views. updateModel picks the connection message first,
 * then any supplied message, then the default empty message. StoreKitListBuilder can also override
 * the icon and text directly through the two setters.
 */
package com.ralvavan.storekit.view.generic;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.Internet;

/**
 * Base view displayed when there is no content
 *
 */
public class BaseListNoContentItemView extends FrameLayout implements StoreKitGenericItemInterface<Pair<ConnectionErrorType, String>>
{
    /**
     * Used by StoreKitListBuilder and StoreKitListHeaderBuilder as the view tag, so they can find
     * an existing placeholder in their content view instead of adding a second one.
     */
    public static final String TAG = "BaseListNoContentItemView";

    protected ImageView _noContentIcon;
    protected TextView _noContentText;

    public BaseListNoContentItemView(Context context)
    {
        this(context, null);
    }

    public BaseListNoContentItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, -1);
    }

    public BaseListNoContentItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseListNoContentItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void updateModel(Pair<ConnectionErrorType, String> model)
    {
        // The connection is the cause when there is no internet or the error is a connection or session one
        boolean connectionCheckResult = !Internet.checkInternetConnection(getContext());
        // The offline test runs even when the model is null, so a null model still shows the
        // connection message while offline; online with a null model, no branch runs and the
        // previous text and icon stay.
        connectionCheckResult |= model != null && ConnectionErrorType.NoConnectionError == model.first;
        connectionCheckResult |= model != null && ConnectionErrorType.NoSessionError == model.first;

        if (connectionCheckResult)
        {
            _noContentText.setText(R.string.afsmt_empty_content_caused_by_connection);
            _noContentIcon.setImageResource(R.drawable.no_connexion);
        }
        else if (model != null && model.second != null)
        {
            // A supplied message wins over the default text whatever the error type is, for
            // example a non-connection error with message "Server down" shows that text with the
            // no-content icon; a type other than NoError with a null message changes nothing.
            _noContentText.setText(model.second);
            _noContentIcon.setImageResource(R.drawable.no_content);
        }
        else if (model != null && ConnectionErrorType.NoError == model.first)
        {
            _noContentText.setText(R.string.afsmt_empty_content);
            _noContentIcon.setImageResource(R.drawable.no_content);
        }
    }

    private void init()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this view puts the inflated children directly inside it, which the
        // findViewById calls below rely on, so inflation must come first.
        inflater.inflate(R.layout.item_view_storekit_no_content, this, true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        _noContentIcon = (ImageView) findViewById(R.id.no_content_icon);
        _noContentText = (TextView) findViewById(R.id.no_content_text);
    }

    public void setNoContentText(String noContentText)
    {
        _noContentText.setText(noContentText);
    }

    public void setNoContentIcon(int noContentIcon)
    {
        // -1 means no icon and clears the drawable; StoreKitListBuilder uses the same -1 as its
        // unset default.
        if (noContentIcon == -1)
        {
            _noContentIcon.setImageDrawable(null);
        }
        else
        {
            _noContentIcon.setImageResource(noContentIcon);
        }
    }
}
