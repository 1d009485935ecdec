package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;

import com.ralvavan.utils.support.IntentSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a text through the first installed service added, or else through the system chooser.
 */
public class DefaultShare {

    private final Activity _activity;
    private final List<ShareServiceFactory.ShareServiceEnum> _services = new ArrayList<>();

    public DefaultShare(Activity activity) {
        _activity = activity;
    }

    public void addShareService(ShareServiceFactory.ShareServiceEnum service) {
        _services.add(service);
    }

    /**
     * Send the text.
     * @param recipients e-mail addresses, may be null
     * @param attachment a file to attach, may be null
     * @param chooserTitle the title of the system chooser, may be null
     */
    public void post(Spanned text, String subject, @Nullable String[] recipients, @Nullable Uri attachment, @Nullable String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(attachment != null ? "*/*" : "text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, Html.toHtml(text));
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        for (ShareServiceFactory.ShareServiceEnum service : _services) {
            Intent serviceIntent = ShareServiceFactory.createIntent(service, intent);
            if (IntentSupport.isIntentAvailable(_activity, serviceIntent)) {
                _activity.startActivity(serviceIntent);
                return;
            }
        }
        _activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
