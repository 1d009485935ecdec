/*
 * Holds static helpers shared by the reader's action handling. The finders search a list of layout
 * elements by id, group or channel, skipping elements with no description. The other helpers open
 * a web address, move a sub-layout to an anchor, or show an element in a popup registered with the
 * action controller.
 */
package com.ralvavan.dp.reader.engine;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds layout elements for actions and performs the actions that need no reader view.
 */
public class ReaderViewUtils {

    /**
     * Returns the first match or null. The id must not be null, since equals is called on it.
     */
    public static LayoutElement<?> findLayoutElementByID(String id, List<LayoutElement<?>> layoutElements) {
        for (LayoutElement<?> layoutElement : layoutElements) {
            if (layoutElement.getLayoutElementDescription() != null && id.equals(layoutElement.getLayoutElementDescription().getID())) {
                return layoutElement;
            }
        }
        return null;
    }

    /**
     * Always returns a new list, empty when nothing matches. An element in several groups matches
     * any of them.
     */
    public static List<LayoutElement<?>> findLayoutElementByGroupID(String groupId, List<LayoutElement<?>> layoutElements) {
        List<LayoutElement<?>> result = new ArrayList<>();
        for (LayoutElement<?> layoutElement : layoutElements) {
            if (layoutElement.getLayoutElementDescription() != null && layoutElement.getLayoutElementDescription().getGroupsIDs().contains(groupId)) {
                result.add(layoutElement);
            }
        }
        return result;
    }

    /**
     * Like the group search, it returns a fresh list, possibly empty.
     */
    public static List<LayoutElement<?>> findLayoutElementByChannel(int channel, List<LayoutElement<?>> layoutElements) {
        List<LayoutElement<?>> result = new ArrayList<>();
        for (LayoutElement<?> layoutElement : layoutElements) {
            if (layoutElement.getLayoutElementDescription() != null && layoutElement.getLayoutElementDescription().getChannel() == channel) {
                result.add(layoutElement);
            }
        }
        return result;
    }

    /**
     * Moves the sub-layout the action names to its marker.
     *
     * @return true if the sub-layout and the marker were found
     */
    public static boolean executeGoToMarker(AveActionController controller, View sender, AVEDocument document, AveActionGoToMarker action) {
        // The content id is looked up among all the controller's layout elements. The element must
        // be an LESubLayout and the marker must be a known document anchor, or nothing moves.
        LayoutElement<?> layoutElement = findLayoutElementByID(action.getContentID(), controller.getAllLayoutElement());
        if (layoutElement instanceof LESubLayout && document.getAnchor(action.getMarkerId()) != null) {
            ((LESubLayout) layoutElement).goToMarker(document.getAnchor(action.getMarkerId()));
            return true;
        }
        return false;
    }

    /**
     * Opens the action's address in the browser.
     */
    public static void goToWeb(Context context, AveActionGoToWeb action) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
        try {
            // With no app able to show the address, the exception is only logged.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the layout element the action names in a popup over the sender.
     */
    public static void showPopup(Context context, View sender, AveActionShowPopup action, AVEDocument document, final AveActionController controller, Constants.Size pageSize) {
        // Nothing is shown when the document, popup id or sender is missing, or when the id names
        // no description or no buildable element.
        if (document == null || action.getPopupId() == null || sender == null) {
            return;
        }
        LayoutElementDescription description = document.findLayoutElementDescriptionByID(action.getPopupId());
        final LayoutElement<?> layoutElement = description != null ? LayoutElementFactory.getLayoutElement(description, context) : null;
        if (layoutElement == null) {
            return;
        }
        // The popup's element sends its actions to the same controller as the page's elements.
        layoutElement.setOnActionListener(controller);
        FrameLayout content = new FrameLayout(context);
        content.addView(layoutElement);
        // The popup takes three quarters of the root view in each direction. A 1080x1920 root
        // gives an 810x1440 popup.
        int width = sender.getRootView().getWidth() * 3 / 4;
        int height = sender.getRootView().getHeight() * 3 / 4;
        // The last argument makes the popup focusable, so it takes key and touch input away from
        // the page while open.
        PopupWindow popup = new PopupWindow(content, width, height, true);
        final List<LayoutElement<?>> popupElements = Collections.<LayoutElement<?>>singletonList(layoutElement);
        // Registering the element lets actions target it while the popup is open. On dismiss the
        // same list is unregistered and the element destroyed.
        controller.addPopupLayoutElement(popupElements);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                layoutElement.destroy();
                controller.removePopupLayoutElement(popupElements);
            }
        });
        popup.showAtLocation(sender, Gravity.CENTER, 0, 0);
        // The element loads only after the popup is shown, so it is already attached when it
        // loads.
        layoutElement.loadManually();
    }
}
