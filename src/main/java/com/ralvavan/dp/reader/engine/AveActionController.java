/*
 * Carries out actions raised by layout elements, either on target elements or by moving the
 * reader, starting activities and sending app-wide requests. Each action is first checked against
 * a SparseArray of per-element processors keyed by type code. A mapped type is resolved to its
 * target elements and run through that processor's beginProcess, process and endProcess; any other
 * type goes through a switch of navigation, mail, popup, gallery and quit handlers. Going to
 * another page turns on a pending mode in which later actions are queued under an (article, page)
 * key and replayed by onReadyForActions once that page is ready. Most handlers need the
 * ReaderView, and fall back to the AVEDocument or report failure to the
 * OnAveActionControllerListener when it is null.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.reader.OnUIChangeRequestListener;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.cameracapture.OnPhotoCaptureExecutor;
import com.ralvavan.dp.reader.layoutelements.draw.SimpleDrawActivity;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.elementquiz.LECheckbox;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionBindImageToCheckbox;
import com.ralvavan.dp.reader.model.actions.AveActionBindSubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveActionQuit;
import com.ralvavan.dp.reader.model.actions.AveActionQuizEvent;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.IAveActionXML;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.events.reader.AveActionEvent;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.support.IntentSupport;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Acts as the AveActionListener that layout elements report to, as a page change listener while
 * waiting for navigation to finish, and as the callback for a reader factory that resolves a modal
 * document into an Intent.
 */
public class AveActionController implements AveActionListener, OnPageChangeListener, IReaderFactory.EventsListener<Intent> {

    /**
     * Pairs an action with the view that raised it, so the action can be replayed later with its
     * original sender once the target page is shown.
     */
    class AvePendingAction {
        View _sender;
        AveActionDescription _action;

        public AvePendingAction(View sender, AveActionDescription action) {
            _sender = sender;
            _action = action;
        }
    }

    /**
     * Callback for cases the controller cannot finish by itself, such as actions with no target
     * element or navigation that needs a reader view the controller does not have.
     */
    public interface OnAveActionControllerListener {
        /**
         * Called by performMappedActionForLayoutElements when a mapped action found no target
         * element; the action is still run afterwards, with an empty element list.
         */
        void onActionNeedsPropagating(View sender, AveActionDescription aveAction);
        /**
         * Called through performAveActionFailed, or directly from the document-only anchor branch,
         * when an action cannot be carried out here.
         */
        void onExecuteActionsFailed(AveActionDescription aveAction);
    }

    // LOG//
    public static final String LOG_TAG = AveActionController.class.getSimpleName();

    // Util //
    private Context _context;
    /**
     * May be null; handlers that use it either check for null or run only in branches where the
     * reader view is absent.
     */
    private AVEDocument _aveDocument;
    /**
     * Anchor table cached from the document, kept in step by the constructor and setAveDocument;
     * stays null when no document is given.
     */
    private Map<String, Anchor> _documentAnchors;

    /**
     * Actions waiting for a page, keyed by Point(articleIndex, pageIndex); android.graphics.Point
     * compares by x and y, so any Point with the same pair finds the entry.
     */
    private HashMap<Point, List<AvePendingAction>> _pagePendingAveActions;
    /**
     * A single Point reused as the lookup key, so checking the map needs no new object; it is
     * never stored as a key because it is changed on every lookup.
     */
    private Point _pendingKeyTester;
    /**
     * While true, onAveActionHappened queues actions for the pending page instead of running them;
     * set by the go-to-article and go-to-anchor handlers and cleared in onPageSelected.
     */
    private AtomicBoolean _isPendingModeEnable;
    /**
     * Target article of the navigation in progress; -1 means nothing is pending, and it is reset
     * to -1 when a page is selected.
     */
    private int _articleIndexPending;
    /**
     * Target page index within the pending article; -1 means nothing is pending.
     */
    private int _pageIndexPending;


	/**
	 * Null when the controller runs without a reader view, for example when built with only a
	 * context and a document; many handlers branch on this.
	 */
	private ReaderView _readerController;

    // Extra Section
    public static final String EXTRA_DISPLAYIMAGE = "name";
    /**
     * Key paired with EXTRA_DISPLAYIMAGE in the gallery fallback of performShowGallery, where it
     * carries the value 0.
     */
    public static final String EXTRA_MODE = "mode";

    /**
     * Maps action type codes to the processors that run them per target element; filled once by
     * buildAveActionsProcess from the constructor.
     */
    private SparseArray<AveActionProcess> _aveActionsProcess;

    /**
     * Processor for type 802: sets an element's content index to a fixed value or steps it back or
     * forward, then records the index for the action's group.
     */
    private AveActionProcess processActionChangeContentIndex = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // Only used as is for Direction.NONE; the PREVIOUS and NEXT branches replace it with
            // the value to record.
            int changeContentIndex = ((AveActionChangeContentIndex) aveAction).getIndex();
            AveActionChangeContentIndex.Direction direction = ((AveActionChangeContentIndex) aveAction).getDirection();

            if (direction == AveActionChangeContentIndex.Direction.NONE) {
                layoutElement.changeContentIndex(changeContentIndex);
            } else if (direction == AveActionChangeContentIndex.Direction.PREVIOUS) {
                // Computed from the current index before stepping, so with a current index of 3
                // the value recorded for the group is 2.
                changeContentIndex = layoutElement.getContentIndex() - 1;
                layoutElement.previousContentIndex();
            } else if (direction == AveActionChangeContentIndex.Direction.NEXT) {
                changeContentIndex = layoutElement.getContentIndex() + 1;
                layoutElement.nextContentIndex();
            }

            // Saves the index under the group so it can be read back from LEPersistance later;
            // actions without a group leave nothing behind.
            if (aveAction.getGroupID() != null) {
                LEPersistance.getInstance().addGroupIDEntry(aveAction.getGroupID(), "change_content_index", changeContentIndex);
            }
        }
    };

    /**
     * Processor for type 804. getHidden() of 0 shows elements, 1 hides them, and any other value
     * toggles them. For a grouped persistent toggle, the whole group follows one stored state
     * instead of each element's own visibility.
     */
    private AveActionProcess processActionHideElement = new AveActionProcess() {
        // Shared by beginProcess, process and endProcess of one run; beginProcess sets it before
        // any element is processed, so every element in the group gets the same value.
        boolean groupSwitchToVisible = true;

        @Override
        public void beginProcess(Context context, AveActionDescription aveAction) {
            // Without a group ID this field is left as it was and only each element's own
            // visibility counts.
            if (aveAction.getGroupID() != null) {
                groupSwitchToVisible = true;
                switch (((AveActionHideElement) aveAction).getHidden()) {
                    case 0:
                        groupSwitchToVisible = true;
                        break;
                    case 1:
                        groupSwitchToVisible = false;
                        break;
                    default:
                        LEPersistance leP = LEPersistance.getInstance();
                        // Reads the group's stored hidden flag, defaulting to true when none is
                        // stored yet; a hidden group switches to visible, so the first toggle of a
                        // new group shows it.
                        boolean isHidden = leP.getGroupIDEntry(Arrays.asList(aveAction.getGroupID()), "hidden", true);
                        groupSwitchToVisible = isHidden;
                        break;
                }
            }
        }

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            final boolean switchToVisible;
            switch (((AveActionHideElement) aveAction).getHidden()) {
                case 0:
                    switchToVisible = true;
                    break;
                case 1:
                    switchToVisible = false;
                    break;
                default:
                    // By default a toggle flips this element's own shown state, so elements of one
                    // group that start out different end up different.
                    boolean boolValue = !layoutElement.isShown();
                    if (aveAction.getGroupID() != null) {
                        // A persistent group toggle drops the per-element state and uses the
                        // group-wide value from beginProcess, so all elements end up the same.
                        if (((AveActionHideElement) aveAction).isPersistent()) {
                            boolValue = groupSwitchToVisible;
                        }
                    }
                    switchToVisible = boolValue;
                    break;
            }

            if (ReaderEngineConstants.DEBUG_ACTIONS) {
                Log.d(LOG_TAG, "processActionHideElement " + (switchToVisible ? "reveal" : "hide") + " " + layoutElement);
            }

            if (ReaderEngineConstants.DEBUG_ACTIONS) {
                Log.d(LOG_TAG, "processActionHideElement " + (switchToVisible ? "reveal" : "hide") + " " + layoutElement);
            }

            // == binds tighter than ^, so this reads (currently visible) XOR switchToVisible,
            // which is true only when the visibility will change. Example: a visible element being
            // hidden gives true ^ false, so event 1054 is sent; a visible element told to show
            // gives true ^ true and no event.
            if (context instanceof AVEReaderContext && layoutElement.getVisibility() == View.VISIBLE ^ switchToVisible) {
                EventBusUtils.dispatchLEEvent((AVEReaderContext) context, 1054, layoutElement.getLayoutElementDescription(), switchToVisible);
            }

            // A positive fade duration is passed on as a long; zero or less uses the element's
            // default visibility change.
            if (((AveActionHideElement) aveAction).getFadeDuration() > 0) {
                layoutElement.setVisibilityWithAnimation(switchToVisible ? View.VISIBLE : View.INVISIBLE, (long) ((AveActionHideElement) aveAction).getFadeDuration());
            } else {
                layoutElement.setVisibilityWithAnimation(switchToVisible ? View.VISIBLE : View.INVISIBLE);
            }

        }

        @Override
        public void endProcess(Context context, AveActionDescription aveAction) {
            super.endProcess(context, aveAction);
            // Stores the new hidden state for the group after every element is done. With stored
            // hidden true, groupSwitchToVisible became true, so false is written here and the next
            // toggle hides the group again. It also runs when no element matched.
            if (aveAction.getGroupID() != null && ((AveActionHideElement) aveAction).isPersistent()) {
                LEPersistance.getInstance().addGroupIDEntry(aveAction.getGroupID(), "hidden", !groupSwitchToVisible);
            }
        }
    };

    private AveActionProcess processActionStartAnimation = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            layoutElement.startAnimationFromDescription();
        }
    };

    /**
     * Processor mapped to type -22; it casts the element to LEMap, so on any other element type
     * the cast throws and performMappedActionForLayoutElements logs it and moves on to the next
     * element.
     */
    private AveActionProcess processActionMapGotoLocation = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            AveActionMapGoToLocation mapAction = (AveActionMapGoToLocation) aveAction;
            ((LEMap)layoutElement).goToLocation(mapAction.getLatitude(), mapAction.getLongitude(), mapAction.getZoom(), mapAction.getMapType());
        }
    };

    private AveActionProcess processActionStopAnimation = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            layoutElement.stopAnimationFromDescription();
        }
    };

    /**
     * Media processors below act only on LayoutElementMedia targets; other targets of the same
     * action are skipped without an error.
     */
    private AveActionProcess processActionMediaGoTo = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).goToMedia((AveActionMediaGoTo)aveAction);
            }
        }
    };

    private AveActionProcess processActionMediaToggle = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).toggleMedia();
            }
        }
    };

    private AveActionProcess processActionMediaReset = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).resetMedia();
            }
        }
    };

    /**
     * Resolves the marker ID through the cached anchor table; when the table is null (no document)
     * or lacks the ID this throws or passes a null anchor to goToMarker.
     */
    private AveActionProcess processActionGoToMarker = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESubLayout) {
                String markerID = ((AveActionGoToMarker) aveAction).getMarkerId();
                Anchor anchor = _documentAnchors.get(markerID);

                ((LESubLayout) layoutElement).goToMarker(anchor);
            }
        }
    };

    /**
     * Media elements are started; otherwise a web view gets the action's XML run in JavaScript, as
     * long as the action implements IAveActionXML.
     */
    private AveActionProcess processActionMediaStart = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).startMedia();
            }
            else if ((aveAction instanceof IAveActionXML) && (layoutElement instanceof LEWebView)){
                ((LEWebView) layoutElement).launchAveGenActionInJavascript(((AveActionStartGame) aveAction).getXML());
            }
        }
    };

    private AveActionProcess processActionMediaPause = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).pauseMedia();
            }
        }
    };

    private AveActionProcess processActionFullscreen = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            layoutElement.startFullscreen();
        }
    };

    private AveActionProcess processActionMediaStartRecord = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // Recording actions apply only to LESound elements; other targets are skipped.
            if (layoutElement instanceof LESound) {
                ((LESound)layoutElement).startRecording();
            }
        }
    };

    private AveActionProcess processActionMediaStopRecord = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESound) {
                ((LESound)layoutElement).stopRecording();
            }
        }
    };

    private AveActionProcess processActionMediaDeleteRecord = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESound) {
                ((LESound)layoutElement).deleteRecord();
            }
        }
    };

    /**
     * Processor for type 832: computes the element's aspect ratio in portrait and landscape,
     * stores both on the action, and hands the capture to the element.
     */
    private AveActionProcess processActionPhotoCapture = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            process(context, null, layoutElement, aveAction);
        }

        @Override
        public void process(Context context, View sender, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
             // Needs an element that can run the capture, a photo capture action and API level 14
             // or higher; if any check fails the user sees a compatibility toast.
             if (layoutElement instanceof OnPhotoCaptureExecutor && aveAction instanceof AveActionPhotoCapture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                float vRatio = getLayoutElementRatio(layoutElement, LayoutDescription.LAYOUT_ORIENTATION_VERTICAL);
                float hRatio = getLayoutElementRatio(layoutElement, LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL);

                // Each missing ratio (0) borrows the other one: vertical 0.75 and horizontal 0
                // give 0.75 for both. If both are 0, both stay 0.
                vRatio = vRatio != 0? vRatio : hRatio;
                hRatio = hRatio != 0? hRatio : vRatio;

                ((AveActionPhotoCapture)aveAction).addOrientationRatio(Configuration.ORIENTATION_PORTRAIT, vRatio);
                ((AveActionPhotoCapture)aveAction).addOrientationRatio(Configuration.ORIENTATION_LANDSCAPE, hRatio);

                OnPhotoCaptureExecutor onPhotoCaptureExecutor = (OnPhotoCaptureExecutor) layoutElement;
                onPhotoCaptureExecutor.executeCameraCapture((AveActionPhotoCapture) aveAction);
            } else {
                Toast.makeText(_context, R.string.afau_device_compatibility_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Registered under type -1; it passes generic actions to elements that implement
     * IGenActionExecutor together with the sender, and ignores other elements or action classes.
     */
    private AveActionProcess processUnknowAction = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            this.process(context, null, layoutElement, aveAction);
        }

        @Override
        public void process(Context context, View sender, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof IGenActionExecutor) {
                if (aveAction instanceof AveGenAction) {
                    ((IGenActionExecutor) layoutElement).executeGenAction(sender, (AveGenAction) aveAction);
                }
            }
        }
    };

    private AveActionProcess processSetTapAction = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // Sets the element's tap actions to this action, so a later tap on the element raises
            // it.
            layoutElement.setTapActions(aveAction);
        }
    };

    private AveActionProcess processSetImageFileSource = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // Only LEImage targets and AveActionSetImageFileSource actions are handled; others
            // fall through without effect.
            if (layoutElement instanceof LEImage) {
                if (aveAction instanceof  AveActionSetImageFileSource) {
                    AveActionSetImageFileSource action = (AveActionSetImageFileSource)aveAction;
                    LEImage image = (LEImage)layoutElement;
                    image.setBitmapFromFileSource(action.getFileSource());
                }
            }
        }
    };

    /**
     * Binds the target sub-layout into the sub-layout named by getTargetToBindTo. The latter is
     * found by ID, so it may be a newly built instance when it is not on screen.
     */
    private AveActionProcess processBindSubLayouts = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESubLayout) {
                if (aveAction instanceof  AveActionBindSubLayout) {
                    LESubLayout toBeBound = (LESubLayout) layoutElement;
                    // Throws if the ID resolves to nothing or to a non-LESubLayout element; the
                    // exception is caught and logged per element by
                    // performMappedActionForLayoutElements.
                    LESubLayout bindingAt = (LESubLayout)getLayoutElementByID(((AveActionBindSubLayout) aveAction).getTargetToBindTo());
                    bindingAt.bindSubLayoutInASinglePage(toBeBound);
                }
            }
        }
    };

    /**
     * Keeps an image button and a quiz checkbox in step. Each run sets the image from the action's
     * check state and, unless the action was already updated, writes that state back to the
     * checkbox.
     */
    private AveActionProcess processBindImageToCheckbox = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (aveAction instanceof  AveActionBindImageToCheckbox) {
                if (layoutElement instanceof LEImage) {
                    final AveActionBindImageToCheckbox aveActionTmp = (AveActionBindImageToCheckbox) aveAction;

                    // When stopEdition() is true the image and checkbox are left untouched.
                    if (!aveActionTmp.stopEdition()) {
                        LEImage leImageButton = (LEImage) layoutElement;

                        // The checkbox is looked up by ID among visible and popup elements, or
                        // built from the document if not found.
                        LayoutElement layoutElementSender = (LayoutElement) getLayoutElementByID(aveActionTmp.getCheckboxId());
                        if (layoutElementSender instanceof LEElementQuizz) {

                            // Assumes the quiz element wraps an LECheckbox; any other wrapped type
                            // throws ClassCastException here.
                            LECheckbox leCheckbox = (LECheckbox) ((LEElementQuizz)layoutElementSender).getLEElementQuiz();

                            // A forced check or an unchecked state shows the check image.
                            // Otherwise the button is checked and becomes unchecked only if the
                            // checkbox allows unchecking this content ID; if not, it stays
                            // checked.
                            if (aveActionTmp.hasToBeChecked() || !aveActionTmp.isCheck()) {
                                leImageButton.displayImageBitmap(aveActionTmp.getCheckImage());
                                aveActionTmp.setIsCheck(true);
                            } else if (leCheckbox.canBeUncheck(aveActionTmp.getContentID())) {
                                leImageButton.displayImageBitmap(aveActionTmp.getUncheckImage());
                                aveActionTmp.setIsCheck(false);
                            }

                            // An action flagged as updated or forced only clears its flags and
                            // does not write to the checkbox, which keeps the checkbox's own
                            // change from echoing back through this binding.
                            if (aveActionTmp.isUpdated() || aveActionTmp.hasToBeChecked()) {
                                aveActionTmp.setIsUpdated(false);
                                aveActionTmp.setHasToBeChecked(false);
                            } else {
                                leCheckbox.updateCheck(aveActionTmp.getContentID(), aveActionTmp.isCheck());
                            }

                            // On first use the action is added to the image's own actions so later
                            // taps raise it again; the isInitialized flag stops it from being
                            // added twice.
                            if (!aveActionTmp.isInitialized()){
                                leImageButton.getLayoutElementDescription().addAveAction(aveActionTmp);
                                aveActionTmp.setIsInitialized(true);
                            }
                        }
                    }
                }
            }

        }
    };

    /**
     * Gives a quiz its reset button as a pair of the button element and all of that button's
     * actions.
     */
    private AveActionProcess processQuizEvent = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (aveAction instanceof  AveActionQuizEvent) {
                if (layoutElement instanceof LEQuizz) {
                    final AveActionQuizEvent aveActionTmp = (AveActionQuizEvent) aveAction;

                    LEQuizz leQuiz = (LEQuizz)layoutElement;

                    // The button is looked up by ID; a null result throws on the next line and is
                    // caught per element by the caller.
                    LayoutElement leSender = getLayoutElementByID(aveActionTmp.getButtonQuizId());

                    leQuiz.setResetButtonID(new Pair<>(leSender, leSender.getLayoutElementDescription().getAllAveActions()));

                }
            }
        }
    };

    private OnAveActionControllerListener _onAveActionControllerListener;
    private OnDeepLinkHandledListener _onDeepLinkHandledListener;
    private DeepLinkHandlerInterface _deepLinkHandler;

	/**
	 * Starts with pending mode off, no pending actions and indexes of -1, then builds the
	 * processor table; no document or reader view is set here.
	 */
	public AveActionController(Context context) {
        _context = context;
        _isPendingModeEnable = new AtomicBoolean(false);
        _pagePendingAveActions = new HashMap<Point, List<AvePendingAction>>();
        _pendingKeyTester = new Point(-1,-1);
        _articleIndexPending = -1;
        _pageIndexPending = -1;
        buildAveActionsProcess();
	}

    /**
     * Takes context and document from the reader view and keeps the view as the reader controller,
     * so reader-dependent handlers are enabled.
     */
    public AveActionController(ReaderView readerView) {
        this(readerView.getContext(), readerView.getAveDocument());
        this._readerController = readerView;
    }

    public AveActionController(Context context, AVEDocument aveDocument) {
        this(context);
        this._aveDocument = aveDocument;
        // A null document leaves _documentAnchors null, which processActionGoToMarker does not
        // check.
        if (this._aveDocument != null) {
            _documentAnchors = this._aveDocument.getAnchors();
        }
    }

    /**
     * Only types put here go through the per-element processors. Because onAveActionHappened
     * checks this table first, a type listed here never reaches the switch there.
     */
    private void buildAveActionsProcess() {
        _aveActionsProcess = new SparseArray<AveActionProcess>();

        _aveActionsProcess.put(802, processActionChangeContentIndex);
        _aveActionsProcess.put(-21, processActionGoToMarker);
        _aveActionsProcess.put(804, processActionHideElement);
        _aveActionsProcess.put(803, processActionFullscreen);
        _aveActionsProcess.put(812, processActionMediaStart);
        _aveActionsProcess.put(813, processActionMediaReset);
        _aveActionsProcess.put(814, processActionMediaPause);
        _aveActionsProcess.put(815, processActionMediaToggle);
        _aveActionsProcess.put(818, processActionStartAnimation);
        _aveActionsProcess.put(819, processActionStopAnimation);
        _aveActionsProcess.put(-20, processActionMediaGoTo);
        _aveActionsProcess.put(822, processActionMediaStartRecord);
        _aveActionsProcess.put(823, processActionMediaStopRecord);
        _aveActionsProcess.put(824, processActionMediaDeleteRecord);
        _aveActionsProcess.put(832, processActionPhotoCapture);
        _aveActionsProcess.put(-22, processActionMapGotoLocation);
        _aveActionsProcess.put(-27, processSetImageFileSource);
        _aveActionsProcess.put(-26, processSetTapAction);
        _aveActionsProcess.put(-28, processBindSubLayouts);
        _aveActionsProcess.put(-29, processBindImageToCheckbox);
        _aveActionsProcess.put(-30, processQuizEvent);
        _aveActionsProcess.put(-1, processUnknowAction);
    }

	public void pendingAveActions (boolean isEnable){

	}

	@Override
	public void onAveActionHappened(final View sender, final AveActionDescription aveAction) {
        if (aveAction != null) {
            if (!_isPendingModeEnable.get()) {
                if (ReaderEngineConstants.DEBUG_ACTIONS)
                    Log.d(LOG_TAG, "Dispatching action: " + aveAction.toString() + " from " + sender);

                if (isAveActionMapped(aveAction)) {
                    // Mapped types act on target elements and skip the event-bus dispatch and the
                    // switch below.
                    performMappedActionForLayoutElements(sender, aveAction);
                } else {
                    // EVENT BUS
                    if (_context instanceof AVEReaderContext && sender instanceof LayoutElement) {
                        // Unmapped actions raised by a layout element first send event 1055 with
                        // the sender's description, before the switch handles them.
                        EventBusUtils.dispatchLEEvent((AVEReaderContext)_context, 1055, ((LayoutElement)sender).getLayoutElementDescription(), aveAction);
                    }

					// Current Reader Manager
					switch (aveAction.getType()) {

						case -853:
						case -852:
						case -851:
						case -850:
							// Four type codes share one handler that picks the direction from the
							// type again.
							performGotoOffset(aveAction);
							break;
						case -25:
							this.performGoToKiosk();
							break;
						case -24:
							this.performGoToRootSummary();
							break;
						case -23:
							this.performGoToScene(aveAction);
							break;
						case -22:
							this.performGoToLocation(aveAction);
							break;
						case 800:
							this.performGoToWeb(sender, aveAction);
							break;

						case 801:
							this.performGoToArticle(aveAction);
							break;
						case 805:
							this.performShowPopup(sender, aveAction);
							break;
						case 806:
						case 807:
							// These two types only show a toast with the action's text.
							Toast.makeText(_context, "Action " + aveAction.toString() + " not implemented yet", Toast.LENGTH_LONG).show();
							break;
						case 809:
							performSimpleDraw(aveAction);
							break;
						case 810:
							performReadModalAve(aveAction);
							break;
						case 816:
							performQuit(aveAction);
							break;
						case 817:
							performSendMail(aveAction);
							break;
						case 820:
							performGoToAnchor(sender, aveAction);
							break;
						case 821:
							performBroadcastNotification(aveAction);
							break;
						case 825:
							performShowGallery(sender, aveAction);
							break;
                        case 831:
                            performStartClipping(aveAction);
                            break;

                        case 833:
                            performToggleReaderUI();
                            break;

                        case 834:
                            this.performGoToLocation(aveAction);
                            break;
                        case 836:
                            performShowBookmark();
                            break;
                        case 837:
                            performShowSearch();
                            break;
						default:
							// Types neither mapped nor listed here show a toast with the type code
							// and do nothing else.
							Toast.makeText(_context, "Unknown action : " + aveAction.getType(), Toast.LENGTH_LONG).show();
							break;
					}
				}

                // Every action run here, mapped or not and including unknown types, is posted on
                // the Otto bus and sent to every registered AveActionListener.
                BusProvider.getInstance().post(new AveActionEvent(aveAction));
                DispatchListenersManager.getInstance().perform(new DispatchEvent<AveActionListener>(AveActionListener.class) {
                    @Override
                    public void dispatch(final AveActionListener listener) {
                        listener.onAveActionHappened(sender,aveAction);
                    }
                });
            }
            else {
                registerPageChangeAction(sender,_articleIndexPending,_pageIndexPending,aveAction);
            }
        }
	}

    private void performGotoOffset(@NonNull AveActionDescription aveAction) {
        // Without a reader view these types are ignored with no failure report.
        if (_readerController != null) {
            switch (aveAction.getType()) {
                case -853:
                    _readerController.goToNextArticle();
                    break;
                case -852:
                    _readerController.goToPreviousArticle();
                    break;
                case -851:
                    _readerController.goToNextPage();
                    break;
                case -850:
                    _readerController.goToPreviousPage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the clipping activity.
     */
    private void performStartClipping(AveActionDescription aveAction) {
        // The action's contents are not used; only the reader view's clipping activity is started.
        if (_readerController != null) {
            _readerController.startClippingActivity();
        }
    }

    @Override
    public void onAveActionsHappened(View sender, List<AveActionDescription> aveAction) {
        // Runs each action in list order through onAveActionHappened. If one of them turns on
        // pending mode, such as a go-to-article to another page, all later actions in the list are
        // queued for that target page instead of running now.
        if (aveAction != null) {
            for (AveActionDescription action : aveAction){
                onAveActionHappened(sender,action);
            }
        }
    }


	private void performShowGallery(View sender, AveActionDescription aveAction) {
        Intent intent = null;
        // Without a gallery in GalleryControler nothing is started. With one, the controller's
        // gallery state is reset and its order restored before a new screen is opened.
        if (aveAction != null && GalleryControler.getInstance().getGallery() != null) {
            GalleryControler.getInstance().notQuitGallery();
            GalleryControler.getInstance().galleryActivityFinish();
            GalleryControler.getInstance().sortByDefault();

            AveActionStartGallery startGallery = ((AveActionStartGallery)aveAction);
            // Mode 1 opens the full-screen image list and mode 2 the detail screen, both with the
            // starting image index. Every other mode opens the grid gallery, which uses different
            // extra keys.
            if (startGallery.getMode() == 1) {
                intent = new Intent(_context, LEImageListFullScreenActivity.class);
                intent.putExtra("ExtraDiaporamaIndex", startGallery.getImageStarter());
                intent.putExtra("ExtraGalleryDescription", GalleryControler.getInstance().getGallery());
            }
            else if (startGallery.getMode() == 2) {
                intent = new Intent(_context, GalleryDetailActivity.class);
                intent.putExtra("ExtraDiaporamaIndex", startGallery.getImageStarter());
                intent.putExtra("ExtraGalleryDescription", GalleryControler.getInstance().getGallery());
            }
            else {
                intent = new Intent(_context, GalleryActivity.class);
                intent.putExtra("ExtraCurrentImage", startGallery.getImageStarter());
                intent.putExtra("ExtraGallery", GalleryControler.getInstance().getGallery());
            }
        }
        else if (GalleryControler.getInstance().getGallery() != null) {
            // 0 correspond to the first image on the gallery
            intent = new Intent(_context, GalleryActivity.class);
            intent.putExtra(EXTRA_DISPLAYIMAGE, "first Image");
            intent.putExtra(EXTRA_MODE, 0);
        }

        if (intent != null) {
            _context.startActivity(intent);
        }
	}

    /**
     * A type counts as mapped when the SparseArray returns a processor for it; get returns null
     * for absent keys.
     */
    private boolean isAveActionMapped(AveActionDescription aveAction) {
        return _aveActionsProcess.get(aveAction.getType()) != null;
    }

    /**
     * Finds the targets, lets the listener know when there are none, then runs beginProcess,
     * process for each target and endProcess. Both begin and end still run on an empty list.
     */
    public void performMappedActionForLayoutElements(View sender, AveActionDescription aveAction) {
        List<LayoutElement<?>> layoutElements = getLayoutElementsTarget(sender, aveAction);
        if (layoutElements.isEmpty() && _onAveActionControllerListener != null) {
            _onAveActionControllerListener.onActionNeedsPropagating(sender, aveAction);
        }

        AveActionProcess processAveAction = _aveActionsProcess.get(aveAction.getType());
        if (processAveAction == null) {
            Log.w(LOG_TAG,"Cannot define AveActionProcess for AveAction type : " + aveAction.getType());
        } else {
            processAveAction.beginProcess(_context, aveAction);
            for (LayoutElement<?> layoutElement : layoutElements) {
                // Each element is wrapped on its own so one failing element does not stop the rest
                // or skip endProcess.
                try {
                    processAveAction.process(_context, sender, layoutElement, aveAction);
                } catch (Exception e) {
                    Log.w(LOG_TAG,"AveAction throw exception with LayoutElement with id : " + layoutElement.getLayoutElementDescription().getID());
                    e.printStackTrace();
                }
            }
            processAveAction.endProcess(_context,aveAction);
        }
    }

	private void performSendMail(AveActionDescription aveAction) {
		if (aveAction!=null && aveAction instanceof AveActionSendMail) {
			AveActionSendMail mail = (AveActionSendMail) aveAction;
			// Subject and body are stored with HTML entities, which are decoded before being put
			// on the Intent.
			String mailSubject = StringEscapeUtils.unescapeHtml(mail.getSubject());
			String mailBody = StringEscapeUtils.unescapeHtml(mail.getBody());
			String[] mailSendTo = mail.getTo().toArray(new String[0]);

			String[] mailSendCC = mail.getCC().toArray(new String[0]);
			String[] mailSendBCC = mail.getBCC().toArray(new String[0]);
			// The message/rfc822 type limits the chooser to apps that handle mail.
			String mailType = "message/rfc822";

			Intent mailIntent = new Intent(Intent.ACTION_SEND);

			mailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
			mailIntent.putExtra(Intent.EXTRA_EMAIL, mailSendTo);
			mailIntent.putExtra(Intent.EXTRA_CC, mailSendCC);
			mailIntent.putExtra(Intent.EXTRA_BCC, mailSendBCC);
			mailIntent.setType(mailType);

			// Without any app for the Intent, the user gets an error dialog instead of a chooser.
			if (IntentSupport.isIntentAvailable(_context, mailIntent)) {
				_context.startActivity(Intent.createChooser(mailIntent, _context.getString(R.string.afdpreaderengine_send_email)));
			} else {
				int iconRes = android.R.drawable.ic_dialog_alert;
				String dialogTitle = _context.getString(R.string.afdpreaderengine_dialog_title_error);
				String dialogMessage = _context.getString(R.string.afdpreaderengine_error_mailapp_notfound);
				String dialogButtonClose = _context.getString(R.string.afdpreaderengine_dialog_btn_close);
                DialogUtils.showSimpleQuestionDial(_context, iconRes, dialogTitle, dialogMessage, dialogButtonClose, null, null);
			}
		}
	}

	private void performBroadcastNotification(AveActionDescription aveAction) {
		if (aveAction != null && aveAction instanceof AveActionBroadcastNotification) {
			AveActionBroadcastNotification notification = (AveActionBroadcastNotification) aveAction;
			// The action string is built from the app's package name, so only receivers that
			// filter on this app's notification action get it.
			Intent i = new Intent(_context.getPackageName() + ".intent.action.notification");
			i.putExtra("notificationType", "readerActionNotification");
			i.putExtra("notificationName", notification.getNotificationName());
			i.putExtra("notificationParameter", notification.getParameter());
			_context.sendBroadcast(i);
		}
	}

    /**
     * Finds the target article and page from a single page ID, an article ID or a PDF page index,
     * in that order. It then turns on pending mode if the target is not the current page and asks
     * the reader view to navigate.
     */
    private void performGoToArticle(AveActionDescription aveAction) {
        // Check if the user is on the Reader View and not on a Single Electron
        if (_readerController != null) {
            AVEDocument document = _readerController.getAveDocument();
            int articleIndex = -1;
            int pageIndex = -1;
            int pageInSpreadIndex = -1;
            String singlePageId = ((AveActionGoToArticle) aveAction).getSinglePageId();

            // A single page ID is resolved first as an anchor name and then as a page ID in the
            // document; if neither matches, articleIndex stays -1 and only a debug line is logged.
            if (singlePageId != null) {
                // Check if the user want to navigate with a pageID
                Anchor target = document.getAnchor(singlePageId);
                if (target != null) {
                    articleIndex = target.getArticleIndex();
                    pageIndex = target.getPageIndexInArticle();
                } else {
                    Page p = document.getPageWithPageId(_context, singlePageId);
                    if (p != null) {
                        articleIndex = p.getArticleIndex();
                        pageIndex = p.getIndexInArticle();
                    }
                }
            } else {
                // Not Anchor, just find if we have to go directly to the article
                String articleID = ((AveActionGoToArticle) aveAction).getArticleID();
                if (articleID != null) {
                    articleIndex = document.getIndexForArticle(articleID);
                    pageIndex = ((AveActionGoToArticle) aveAction).getPageIndex();
                } else {
                    // With no page ID and no article ID, the action's page index is read as a PDF
                    // page number and converted to an article and a page in the spread.
                    int pagePDFIndex = ((AveActionGoToArticle) aveAction).getPageIndex();

                    // Get Page Index in Article and SinglePageIndexInArticle
                    Point res = document.convertPageIndexAVEPDFToMag(pagePDFIndex);
                    articleIndex = res.x;
                    // pageIndex still holds its starting -1 here, so this always sets it to 0.
                    // Example: a converted Point(3, 1) gives article 3, page 0, spread page 1, so
                    // goToPageInSpreadInArticle is used below.
                    pageIndex = pageIndex == -1 ? 0 : pageIndex;
                    pageInSpreadIndex = res.y;
                }
            }

            // Go to the target pageArticle
            if (articleIndex != -1) { // Check if the current index is different from the articleIndex Or PageIndex
                // Pending mode is turned on only when the target differs from the current page, so
                // later actions raised before the page change are queued for the target page.
                if (articleIndex != _readerController.getCurrentArticleIndex() || pageIndex != _readerController.getCurrentPageIndex()) {
                    _isPendingModeEnable.set(true); // Enable the PendingMode
                    _articleIndexPending = articleIndex;
                    _pageIndexPending = pageIndex;
                    _readerController.addPageChangeListener(this); // Waiting the PageChange before playing the pendingActions
                }
                // A spread index of -1 means a plain layout page; any other value goes to that
                // page within a double page spread.
                if (pageInSpreadIndex == -1) { // Check if we have to show a Layout or a Double Page Spread
                    _readerController.goToPageInArticle(articleIndex, pageIndex, true);
                } else {
                    _readerController.goToPageInSpreadInArticle(articleIndex, pageIndex, pageInSpreadIndex, null,true);
                }
            } else {
                Log.d(LOG_TAG,"performGoToArticle failed because article " + '\"' + ((AveActionGoToArticle) aveAction).getArticleID() + '\"' + " wasn't found.");
            }
        } else {
            // Without a reader view the failure goes to the listener, so the host can navigate
            // instead.
            if (_onAveActionControllerListener != null) {
                performAveActionFailed(aveAction);
            }
        }
    }


	private void performGoToScene(AveActionDescription aveAction) {

	}

    /**
     * With a reader view, the anchor is located and the reader navigates to it, with any follow-up
     * action queued for the target page. Without one, only sub-layout markers are handled,
     * directly against the document. With neither, the failure is reported.
     */
    private void performGoToAnchor(View sender, AveActionDescription aveAction) {
        if (_readerController != null) {
            // Get the Anchor just by looking at the name of this AveAction
            Anchor anchorTarget = _readerController.getAveDocument().getAnchor(((AveActionGoToAnchor) aveAction).getAnchorName());
            if (anchorTarget != null) {
                // Having the anchor, we can get its Article and Page Indexes
                int articleIndex = anchorTarget.getArticleIndex();
                int pageIndex = anchorTarget.getPageIndexInArticle();

                AveActionDescription secondaryAction = null;
                // A SubLayout's Marker is handled by the reader directly,
                // an image collection index is applied once the target page is shown
                if (anchorTarget.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                    // Sub-layout markers are handed to the reader view by name, and no follow-up
                    // action is queued.
                    _readerController.goToAnchor(((AveActionGoToAnchor) aveAction).getAnchorName(),true);
                } else if (anchorTarget.getAnchorType() == Anchor.AnchorType.ImgCollectionContentIndex) {
                    // An image collection anchor becomes a change-content-index action for the
                    // anchor's element and index, queued to run after the page is shown.
                    secondaryAction = new AveActionChangeContentIndex();
                    secondaryAction.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                    secondaryAction.setContentId(anchorTarget.getLayoutElementID());
                    ((AveActionChangeContentIndex) secondaryAction).setIndex(anchorTarget.getIndexInLayoutElement());
                }

                if (secondaryAction != null) { // We registered in the PendingAveAction the Anchor's AveAction
                    registerPageChangeAction(sender, articleIndex, pageIndex, secondaryAction);
                }

                // If we are on the correct page, just play the pendingActions.
                // Else wait for a PageChange event
                if (articleIndex == _readerController.getCurrentArticleIndex() && pageIndex == _readerController.getCurrentPageIndex()) {
                    launchPagePendingAveAction();
                } else { // Not on the correct page, so enabling and waiting for a ChangePage Event
                    // Indexes are stored before the listener is added and navigation starts, so
                    // actions raised during the move are queued under the right key.
                    _articleIndexPending = articleIndex;
                    _pageIndexPending = pageIndex;
                    _isPendingModeEnable.set(true);
                    _readerController.addPageChangeListener(this);

                    _readerController.goToPageInArticle(articleIndex, pageIndex, true);
                }
            }
        } else if (_aveDocument != null) {
            // Get the Anchor just by looking at the name of this AveAction
            Anchor anchorTarget = _aveDocument.getAnchor(((AveActionGoToAnchor) aveAction).getAnchorName());
            // Other anchor types, or an unknown anchor name, do nothing in this branch.
            if (anchorTarget != null && anchorTarget.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                // Having the anchor, we can get its Article and Page Indexes
                int articleIndex = anchorTarget.getArticleIndex();
                int pageIndex = anchorTarget.getPageIndexInArticle();

                AveActionGoToMarker goToMarkerAction = new AveActionGoToMarker();
                goToMarkerAction.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                goToMarkerAction.setContentId(anchorTarget.getLayoutElementID());
                goToMarkerAction.setMarkerId(anchorTarget.getName());

                // Returns whether the marker was found; a miss is reported to the listener as a
                // failure of the original go-to-anchor action.
                boolean hadFindedAnchor = ReaderViewUtils.executeGoToMarker(this, sender, _aveDocument, goToMarkerAction);

                if (!hadFindedAnchor && _onAveActionControllerListener != null) {
                    _onAveActionControllerListener.onExecuteActionsFailed(aveAction);
                }
            }
        } else if (_onAveActionControllerListener != null) {
            performAveActionFailed(aveAction);
        }
    }

    private void performGoToWeb(View sender, AveActionDescription aveAction) {
        final AveActionGoToWeb actionGoToWeb = (AveActionGoToWeb) aveAction;

        // With a deep link handler, a URL it recognizes is handed to it only when a
        // handled-listener is set; otherwise such a link is dropped. URLs it does not recognize
        // open the normal way.
        if (_deepLinkHandler != null) {
            final String urlTrimmed = actionGoToWeb.getUrl();
            final Uri uri = Uri.parse(actionGoToWeb.getUrl());

            if (_deepLinkHandler.isUrlDeepLink(_context, uri)) {
                if (_onDeepLinkHandledListener != null) {
                    _deepLinkHandler.handleDeepLink(_context, uri, _onDeepLinkHandledListener, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromReader);
                }
            } else {
                performDefaultGoToWebAction(sender, actionGoToWeb);
            }
        } else {
            performDefaultGoToWebAction(sender, actionGoToWeb);
        }
    }

    private void performDefaultGoToWebAction(View sender, AveActionGoToWeb actionGoToWeb) {
        // The reader view's version also receives the sender; without a reader view the static
        // helper opens the URL from the context.
        if (_readerController != null) {
			_readerController.goToWeb(sender, actionGoToWeb);
		} else {
			ReaderViewUtils.goToWeb(_context, actionGoToWeb);
		}
    }

	private void performGoToRootSummary() {
        // Asks listeners to close nested readers first, then moves the current reader to page 0 of
        // the summary article.
        if (_readerController != null) {
			// Quit nested magazine
            DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {
                @Override
                public void dispatch(final OnReaderQuitRequest listener) {
                    listener.onQuitNestedReadersRequest();
                }
            });

			// Get index of the summary article
			int index = this._readerController.getAveDocument().getIndexForSummaryArticle();

			// Go to the summary article on focused magazine
			this._readerController.goToPageInArticle(index, 0);
		} else if (_onAveActionControllerListener != null) {
			// Without a reader view, a go-to-article action for the summary article is built and
			// reported as failed, so the listener can navigate to it. This branch needs
			// _aveDocument to be non-null.
			AveActionGoToArticle action = new AveActionGoToArticle();
			action.setArticleId(_aveDocument.getArticle(_aveDocument.getIndexForSummaryArticle()).getID());
			performAveActionFailed(action);
		}
	}

    /**
     * Only dispatches a quit-all request to every OnReaderQuitRequest listener; the controller
     * does not close anything itself.
     */
    private void performGoToKiosk() {
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {
            @Override
            public void dispatch(final OnReaderQuitRequest listener) {
                listener.onQuitAllReadersRequest();
            }
        });
    }

    /**
     * Shows a popup.
     */
    private void performShowPopup(View sender, AveActionDescription aveAction) {
        if (_readerController != null) {
            _readerController.showPopup(sender, (AveActionShowPopup) aveAction);
        } else {
            // Without a reader view the popup is sized from the sender's parent container page,
            // when the sender is a layout element inside one; otherwise the size passed on is
            // null.
            Constants.Size pageSize = null;
            if (sender instanceof LayoutElement) {
                LayoutElement<?> layoutElement = (LayoutElement<?>) sender;
                if (layoutElement.getLayoutContainerParent() != null) {
                    pageSize = layoutElement.getLayoutContainerParent().getPageModelSize();
                }
            }

            // Passes this controller along, so actions raised inside the popup are run by this
            // same controller.
            ReaderViewUtils.showPopup(_context, sender, (AveActionShowPopup) aveAction, _aveDocument, this, pageSize);
        }
    }

    private void performQuit(final AveActionDescription desc) {
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {
            @Override
            public void dispatch(final OnReaderQuitRequest listener) {
                // Only an AveActionQuit can ask to exit all readers; any other action type quits
                // the current reader.
                if (desc instanceof AveActionQuit) {
                    AveActionQuit quitAction = (AveActionQuit) desc;
                    if (quitAction.shouldExitAll()) {
                        listener.onQuitAllReadersRequest();
                    } else {
                        listener.onQuitCurrentReaderRequest();
                    }
                } else {
                    listener.onQuitCurrentReaderRequest();
                }
            }
        });
    }

	private void performGoToLocation(AveActionDescription desc)
	{
		// The location type integer picks the ReaderLocation subclass, which then gets the
		// action's location value.
		ReaderLocation location =  ReaderLocation.createReaderLocationFromInteger(((AveActionGoToLocation)desc).getLocationType());
		location.setLocation(((AveActionGoToLocation) desc).getLocation());

		if (_readerController != null) {
			_readerController.goToLocation(location);
		} else {
			performAveActionFailed(desc);
		}
	}


    private void performSimpleDraw(AveActionDescription aveAction) {
        // The draw action itself is sent as the Intent extra. The transition override casts the
        // context to Activity, so this handler needs an Activity context.
        Intent intent = new Intent(_context, SimpleDrawActivity.class);
        intent.putExtra("leDescription", (AveActionSimpleDraw)aveAction);
        _context.startActivity(intent);
        ((Activity) _context).overridePendingTransition(android.R.anim.fade_in, 0);

    }

    /**
     * Opens another document as a modal reader. It saves the current page's element states,
     * glasspane bars and session start time into a history entry and starts a reader factory that
     * calls back with the Intent to launch. Any exception along the way is reported as a failure.
     */
    private void performReadModalAve(AveActionDescription aveAction) {
        if (_aveDocument != null) {
            try {
                FileSource sf = ((AveActionReadModalAVE) aveAction).getFileSource();

                // invoke the ReaderFactory through reflection
                Class<?> readerFactoryClass = Class.forName("com.ralvavan.dp.reader.ReaderFactory");
                Constructor<?> constructor = readerFactoryClass.getConstructor(Context.class, String.class);
                IReaderFactory readerFactory = (IReaderFactory) constructor.newInstance(_context, _aveDocument.getPathForFileSource(sf));

                DocumentHistoryEntry entry = new DocumentHistoryEntry();
                entry.setDocumentPath(_aveDocument.getDocumentPath());
                // Needs a reader view with a current layout container; a null there throws, and
                // the exception is caught below.
                for (LayoutElement<?> elem :
                        _readerController.getCurrentLayoutContainer().getLayoutElements()) {
                    // Elements with nothing to save return null and are left out of the history
                    // entry.
                    LayoutElementState state = elem.saveInstanceState();
                    if (state != null) {
                        entry.addLEState(elem.getLayoutElementDescription().getID(), state);
                    }
                }
                // The context must be a ReaderActivity; any other context throws
                // ClassCastException, which is handled as a failure.
                ReaderActivity act = (ReaderActivity) _context;

                String[] bars = act.getGlasspaneBars();
                long timestamp = act.getSessionStartTimestamp();

                entry.addGlasspaneBars(bars);
                entry.setSessionStartTimestamp(timestamp);

                AveActionReadModalAVE aveActionShowReader = (AveActionReadModalAVE) aveAction;

                // A start location is passed to the new reader only when both its type and its
                // value are non-empty.
                if (!TextUtils.isEmpty(aveActionShowReader.getReaderLocationType())
                        && (!TextUtils.isEmpty(aveActionShowReader.getReaderLocation()))) {

                    ReaderLocation goToLocation = ReaderLocation.createReaderLocationFromInteger(aveActionShowReader.getReaderLocationType());
                    goToLocation.setLocation(aveActionShowReader.getReaderLocation());

                    readerFactory.putExtraLocation(goToLocation);
                }


                readerFactory.putExtra("ExtraGlasspaneBars", bars);
                readerFactory.putExtra("ExtraOptionSessionStartTimestamp", timestamp);
                readerFactory.putExtraHistoryEntry(entry);

                // Passes this controller as the listener, so onDocTypeDetermined or
                // onDocTypeDeterminationException is called once the factory has resolved the
                // document.
                readerFactory.start(this);

            } catch (Exception e) {
				e.printStackTrace();
				performAveActionFailed(aveAction);
			}
        }

    }

    /**
     * The Listener that is called after the document type has been determined by the factory.
     *
     * @param intent The intent applicable for launching the public or private reader.
     */
    @Override
    public void onDocTypeDetermined(final Intent intent) {
        boolean finishReader = false;

        // An Intent aimed at ReaderActivity is redirected to ReaderPrivateActivity, and the
        // current reader is finished for the modal document.
        if (intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity")) {
            finishReader = true;
            intent.setClassName(_context, "com.ralvavan.dp.reader.ReaderPrivateActivity");
        }

        final boolean finishReaderFinal = finishReader;
        ((Activity) _context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finishReaderFinal) {
                    ((ReaderActivity) _context).finishForModalAVE();
                }

                _context.startActivity(intent);
            }
        });
    }

    /**
     * The Listener that is called after the document type failed to be determined for some reason.
     *
     * @param e The exception that occurred.
     */
    @Override
    public void onDocTypeDeterminationException(final Exception e) {
        ((Activity) _context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (e != null) {
                    e.printStackTrace();
                }

                // Falls back to a fixed resource message when there is no exception or its message
                // is empty; the chosen text is then formatted into the error string.
                String s = e != null && !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : _context.getString(R.string.afdpreaderengine_fatal_error_no_document);

                String errorMessage = String.format(_context.getString(R.string.afdpreaderengine_fatal_error_cant_find_reader), s);

                DialogUtils.showSimpleDialog(_context, android.R.drawable.ic_dialog_alert, "", errorMessage, null);
            }
        });
	}

    /**
     * Chooses targets by priority: content ID, then group ID, then channel. An action with none of
     * them gets an empty list.
     */
    public List<LayoutElement<?>> getLayoutElementsTarget(View sender, AveActionDescription aveAction) {
        List<LayoutElement<?>> layoutElements;

        if (!TextUtils.isEmpty(aveAction.getContentID())) {
            layoutElements = new ArrayList<LayoutElement<?>>();
            // The content ID "self" targets the sender when it is a layout element; for any other
            // sender, "self" is looked up as a normal element ID.
            if (aveAction.getContentID().equals("self")
                    && sender != null && sender instanceof LayoutElement) {
                layoutElements.add((LayoutElement<?>) sender);
            } else {
                LayoutElement<?> layoutElement = getLayoutElementByID(aveAction.getContentID());
                if (layoutElement != null) {
                    layoutElements.add(layoutElement);
                }
            }
        } else if (!TextUtils.isEmpty(aveAction.getGroupID())) {
            layoutElements = getLayoutElementByGroupIDInCurrentPage(aveAction.getGroupID());
        } else if (aveAction.getChannel() != -1) {
            layoutElements = getLayoutElementByChannelInCurrentPage(aveAction.getChannel());
        } else {
            layoutElements = new ArrayList<LayoutElement<?>>();
        }

        return layoutElements;
    }

    /**
     * Elements of open popups, which are searched before the current page, so actions inside a
     * popup can find elements that are not on the page.
     */
    private List<LayoutElement<?>> popupLayoutElements = new ArrayList<LayoutElement<?>>();
    public void addPopupLayoutElement(List<LayoutElement<?>> toAdd) {
        this.popupLayoutElements.addAll(toAdd);
    }

    public void removePopupLayoutElement(List<LayoutElement<?>> toRemove) {
        // removeAll drops every occurrence, so an element added twice is removed fully in one
        // call.
        this.popupLayoutElements.removeAll(toRemove);
    }

    /**
     * Builds a new list on each call: popup elements first, then the current page's elements when
     * a reader view and container exist.
     */
    public List<LayoutElement<?>> getAllLayoutElement() {
        List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();
        layoutElements.addAll(popupLayoutElements);
        if (_readerController != null && _readerController.getCurrentLayoutContainer() != null) {
            layoutElements.addAll(_readerController.getCurrentLayoutContainer().getLayoutElements());
        }

        return layoutElements;
    }

    public List<LayoutElement<?>> getLayoutElementByGroupIDInCurrentPage(String groupID) {
        List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();
        layoutElements.addAll(ReaderViewUtils.findLayoutElementByGroupID(groupID, getAllLayoutElement()));

        return layoutElements;
    }

    public List<LayoutElement<?>> getLayoutElementByChannelInCurrentPage(int channel) {
        List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();
        layoutElements.addAll(ReaderViewUtils.findLayoutElementByChannel(channel, getAllLayoutElement()));


        return layoutElements;
    }

    /**
     * Searches popup and page elements first. If the ID is not there, a new element is built from
     * the document's description, so changes affect that separate instance and not a displayed
     * one.
     */
    private LayoutElement<?> getLayoutElementByID(String layoutElementID) {
        LayoutElement<?> layoutElement = ReaderViewUtils.findLayoutElementByID(layoutElementID, getAllLayoutElement());
        if (layoutElement == null && _aveDocument != null) {
            LayoutElementDescription leDescription = _aveDocument.findLayoutElementDescriptionByID(layoutElementID);
            if (leDescription != null){
                layoutElement = LayoutElementFactory.getLayoutElement(leDescription,_context);
            }
        }
        return layoutElement;
    }

    /**
     * Queues an action for a page. A negative page index becomes 0, so -1 and 0 share one queue;
     * actions for the same page run in the order registered.
     */
    public void registerPageChangeAction (View sender, int articleIndex, int pageIndex, AveActionDescription action) {
        pageIndex = (pageIndex < 0 ) ? 0 : pageIndex;
        _pendingKeyTester.set(articleIndex,pageIndex);
        AvePendingAction pendingAction = new AvePendingAction(sender,action);
        List<AvePendingAction> pendingActions = _pagePendingAveActions.get(_pendingKeyTester);
        if (pendingActions == null) {
            pendingActions = new ArrayList<AvePendingAction>();
            pendingActions.add(pendingAction);
            // A new Point is stored as the key because _pendingKeyTester is changed on each
            // lookup, and a changed key would no longer hash to its entry.
            _pagePendingAveActions.put(new Point(articleIndex, pageIndex),pendingActions);
        } else {
            pendingActions.add(pendingAction);
        }
    }

    @Override
    public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
        _isPendingModeEnable.set(false);
        _articleIndexPending = -1;
        _pageIndexPending = -1;
        if (_readerController != null) {
            _readerController.removePageChangeListener(this);
        }

    }

    /**
     * Runs the actions queued for the given page, and only when a reader view is set. Without one,
     * nothing runs and the queue is left as is.
     */
    public void onReadyForActions(int articleIndex, int pageIndex) {

        if (_readerController != null) {
            _pendingKeyTester.set(articleIndex,pageIndex);
            List<AvePendingAction> pendingsFromMap = _pagePendingAveActions.get(_pendingKeyTester);
            if (pendingsFromMap != null) {
                // The list is copied and its entry removed before replay, so any action queued for
                // the same page during the replay starts a new list instead of changing the one
                // being iterated.
                List<AvePendingAction> pendings = new ArrayList<AvePendingAction>(pendingsFromMap);
                _pagePendingAveActions.remove(_pendingKeyTester);

                if (ReaderEngineConstants.DEBUG_ACTIONS)
                    Log.d(LOG_TAG, "Executing " + pendings.size() + " pending actions for " + articleIndex + ", " + pageIndex);

                for (AvePendingAction action : pendings) {
                    // Replays through onAveActionHappened, so each action is handled as if just
                    // raised, including being queued again if pending mode is on.
                    onAveActionHappened(action._sender, action._action);
                }
            }
        }
    }

    private void launchPagePendingAveAction() {
        // Uses the pending indexes, which are -1 unless a navigation is in progress.
        onReadyForActions(_articleIndexPending, _pageIndexPending);
    }

    /**
     * Finds the element's frame on the page of the given orientation and returns width over height
     * in page units. Example: relative size 0.5 × 0.25 on a 768 × 1024 page gives 384 / 256 = 1.5.
     * Returns 0 when no page or matching element is found.
     */
    private float getLayoutElementRatio(LayoutElement<?> layoutElement, int layoutDescriptionOrientation) {
        Float layoutElementRatio = 0f;
        Page currentPage = findPageInOrientation(layoutElement.getLayoutElementDescription().getParentPage(), layoutDescriptionOrientation);

        if (currentPage != null) {
            for (LayoutElementDescription currentLayoutElment : currentPage.getLayoutElements()) {
                if (currentLayoutElment.getID().equals(layoutElement.getLayoutElementDescription().getID())) {
                    Constants.Rect relativeFrame = currentLayoutElment.getRelativeFrame();
                    Constants.Size pageSize = currentLayoutElment.getOriginalPageSize();
                    double width = relativeFrame.size.width * pageSize.width;
                    double height = relativeFrame.size.height * pageSize.height;

                    layoutElementRatio = (float)(width/height);
                    break;
                }
            }
        }

        return layoutElementRatio;
    }

    /**
     * Finds the layout the page refers to for the orientation, then the page in that layout of the
     * same article with the same page index. Returns null without a document, layout or match; the
     * loop stops at the first match.
     */
    private Page findPageInOrientation(Page page, int layoutDescriptionOrientation) {
        Page currentPage = null;
        LayoutDescription landscapeLayout = page.findRefLayoutByOrientation(layoutDescriptionOrientation);
        if (landscapeLayout != null && _aveDocument != null) {
            List<Page> pages = _aveDocument.getArticle(page.getArticleIndex()).getLayout(landscapeLayout).getPages();
            if (pages != null) {
                for (int i = 0; i < pages.size() && currentPage == null; i++) {
                    if(pages.get(i).getPageIndex().equals(page.getPageIndex())) {
                        currentPage = pages.get(i);
                    }
                }
            }
        }

        return currentPage;
    }

    public void setOnAveActionControllerListener(OnAveActionControllerListener onAveActionControllerListener) {
        _onAveActionControllerListener = onAveActionControllerListener;
    }

    /**
     * Does nothing when no listener is set, so a failure then goes unreported.
     */
    public void performAveActionFailed(AveActionDescription aveAction) {
        if (_onAveActionControllerListener != null) {
            _onAveActionControllerListener.onExecuteActionsFailed(aveAction);
        }
    }

    public AVEDocument getAveDocument() {
        return _aveDocument;
    }

    public void setAveDocument(AVEDocument aveDocument) {
        this._aveDocument = aveDocument;
        // Keeps the anchor cache in step with the document; a null document clears it.
        _documentAnchors = aveDocument != null ? aveDocument.getAnchors() : null;
    }

    public ReaderView getReaderController() {
        return _readerController;
    }

    public void setReaderController(ReaderView readerController) {
        // Setting null moves later actions onto the document-only and failure paths.
        this._readerController = readerController;
    }

    public void setDeepLinkHandler(DeepLinkHandlerInterface deepLinkHandler) {
        _deepLinkHandler = deepLinkHandler;
    }

    public void setOnDeepLinkHandledListener(OnDeepLinkHandledListener onDeepLinkHandledListener) {
        _onDeepLinkHandledListener = onDeepLinkHandledListener;
    }


    private void performToggleReaderUI() {
        // Falls back to the plain UI toggle when the document has no side toolbar description.
        AVEDocument doc = _aveDocument;
        if (doc != null && doc.getSideToolbarDescription() != null) {
            DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
                @Override
                public void dispatch(OnGlasspaneChangeRequest listener) {
                    // Feature code 20 is toggled with animation through every
                    // OnGlasspaneChangeRequest listener.
                    listener.requestToggleFeatureWithAnimation(20, null);
                }
            });
        } else {
            DispatchListenersManager.getInstance().perform(new DispatchEvent<OnUIChangeRequestListener>(OnUIChangeRequestListener.class) {
                @Override
                public void dispatch(OnUIChangeRequestListener listener) {
                    listener.toggleReaderUI();
                }
            });
        }
    }

    /**
     * Asks glasspane listeners to show feature 6.
     */
    private void performShowBookmark() {
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
            @Override
            public void dispatch(final OnGlasspaneChangeRequest listener) {
                listener.requestFeatureVisibility(6, true, true, null);
            }
        });
    }

    /**
     * Asks glasspane listeners to show feature 4, using the same arguments as the bookmark
     * request.
     */
    private void performShowSearch() {
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
            @Override
            public void dispatch(final OnGlasspaneChangeRequest listener) {
                listener.requestFeatureVisibility(4, true, true, null);
            }
        });
    }
}
