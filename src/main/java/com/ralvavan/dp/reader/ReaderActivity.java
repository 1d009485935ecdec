package com.ralvavan.dp.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.OnReaderQuitRequest;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserBar;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.ToolbarBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.DocumentService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.interfaces.OnReaderFinish;
import com.ralvavan.framework.interfaces.OnReaderPause;
import com.ralvavan.library.tincan.WebServerRequestController;
import com.ralvavan.utils.web.server.QuizzWebServerController;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads a downloaded issue: its pages, a tool bar with the menu items and a bar of page thumbnails.
 * The intent names the issue folder ({@link #EXTRA_DOCUMENT_PATH}) and the unique id ("ZaveId").
 */
public class ReaderActivity extends AppCompatActivity implements AVEReaderContext, MenuBar.MenuBarListener, OnPageChangeListener,
        OnReaderQuitRequest, OnUIChangeRequestListener {

    public static final String EXTRA_DOCUMENT_PATH = "ExtraDocumentPath";
    public static final String EXTRA_UNIQUE_ID = "ZaveId";
    public static final String EXTRA_READER_LOCATION = "readerLocation";
    public static final String EXTRA_GLASSPANE_BARS = "ExtraGlasspaneBars";
    public static final String EXTRA_SESSION_START_TIMESTAMP = "ExtraOptionSessionStartTimestamp";
    public static final String EXTRA_EDUCATION_DATA = "READER_EXTRA_EDUCATION_DATA";

    public static final String BAR_TOOLBAR = "toolbar";
    public static final String BAR_THUMBNAILS = "thumbnails";

    private AVEDocument _document;
    private ReaderView _readerView;
    private Glasspane _glasspane;
    private DocumentService _documentService;
    private String[] _glasspaneBars;
    private long _sessionStartTimestamp;
    private boolean _finishingForModal;
    private AlertDialog _errorDialog;
    private QuizzWebServerController _quizzWebServer;
    /** One statement queue for every reader: the controller listens to the connectivity for good */
    private static WebServerRequestController sStatementsController;

    /**
     * @return the intent that opens the issue folder, with the extras (serializable values) the kiosk hands over
     */
    public static Intent createIntent(Context context, String documentPath, Map<String, Object> extras) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_DOCUMENT_PATH, documentPath);
        if (extras != null) {
            for (Map.Entry<String, Object> extra : extras.entrySet()) {
                if (extra.getValue() instanceof Serializable) {
                    intent.putExtra(extra.getKey(), (Serializable) extra.getValue());
                }
            }
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        _sessionStartTimestamp = intent.getLongExtra(EXTRA_SESSION_START_TIMESTAMP, System.currentTimeMillis());
        _glasspaneBars = intent.hasExtra(EXTRA_GLASSPANE_BARS) ? intent.getStringArrayExtra(EXTRA_GLASSPANE_BARS) : new String[]{BAR_TOOLBAR, BAR_THUMBNAILS};
        _documentService = new DocumentService(null);

        String documentPath = intent.getStringExtra(EXTRA_DOCUMENT_PATH);
        try {
            if (documentPath == null) {
                throw new IOException(getString(R.string.afdpreaderengine_fatal_error_no_document));
            }
            _document = AVEDocument.load(documentPath);
        } catch (IOException e) {
            e.printStackTrace();
            showFatalError(e.getMessage());
            return;
        }

        LEPersistance.getInstance().clear();
        String uniqueId = intent.getStringExtra(EXTRA_UNIQUE_ID);
        _document.setAnnotationsManager(new AnnotationsManager(this, uniqueId != null ? uniqueId : documentPath, null));

        _readerView = new ReaderView(this, _document);
        _readerView.addPageChangeListener(this);
        _glasspane = new Glasspane(this, _document, UserInterfaceService.Theme.createDefault());

        FrameLayout root = new FrameLayout(this);
        root.addView(_readerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(_glasspane.getLayout(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        List<Reader> readers = Collections.singletonList(new Reader(documentPath));
        for (String bar : _glasspaneBars) {
            if (BAR_TOOLBAR.equals(bar)) {
                _glasspane.addBar(new ToolbarBar(_glasspane), uniqueId, _document, readers, _readerView);
            } else if (BAR_THUMBNAILS.equals(bar)) {
                _glasspane.addBar(new DocumentThumbnailsBrowserBar(_glasspane), uniqueId, _document, readers, _readerView);
            }
        }

        DispatchListenersManager.getInstance().addListener(OnReaderQuitRequest.class, this);
        DispatchListenersManager.getInstance().addListener(OnUIChangeRequestListener.class, this);

        ReaderLocation location = (ReaderLocation) intent.getSerializableExtra(EXTRA_READER_LOCATION);
        if (location != null) {
            _readerView.goToLocation(location);
        }
        if (_readerView.getCurrentPage() == null) {
            _readerView.goToPageInArticle(0, 0);
        }

        EducationData educationData = (EducationData) intent.getSerializableExtra(EXTRA_EDUCATION_DATA);
        if (educationData != null) {
            if (sStatementsController == null) {
                sStatementsController = new WebServerRequestController(getApplicationContext());
            }
            _quizzWebServer = new QuizzWebServerController(ReaderConstants.QUIZZ_WEB_SERVER_PORT, educationData.getSettings(), sStatementsController);
            try {
                _quizzWebServer.start();
            } catch (IOException e) {
                Log.e("ReaderActivity", "The quiz server can't start", e);
            }
        }
    }

    private void showFatalError(String message) {
        String errorMessage = String.format(getString(R.string.afdpreaderengine_fatal_error_cant_find_reader), message);
        _errorDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.afdpreaderengine_dialog_title_error)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.afdpreaderengine_dialog_btn_close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * @return the dialog telling why the issue couldn't be opened, or null
     */
    public AlertDialog getErrorDialog() {
        return _errorDialog;
    }

    public ReaderView getReaderView() {
        return _readerView;
    }

    public Glasspane getGlasspane() {
        return _glasspane;
    }

    public String[] getGlasspaneBars() {
        return _glasspaneBars;
    }

    public long getSessionStartTimestamp() {
        return _sessionStartTimestamp;
    }

    @Override
    public Object getReaderService(int serviceId) {
        return serviceId == SERVICE_DOCUMENT ? _documentService : null;
    }

    @Override
    public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
        _glasspane.onNewDocumentPosition(articleIndex, pageIndex, 0);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (_glasspane != null) {
            _glasspane.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (_glasspane != null && _glasspane.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Performs a menu item: the bookmark item bookmarks the current page (or removes its bookmark),
     * other items perform their actions.
     */
    @Override
    public void onMenuAction(View button, int type, Collection<AveActionDescription> aveActions) {
        if (type == MenuBarItemDescription.TYPE_BOOKMARK) {
            Page page = _readerView.getCurrentPage();
            if (page != null) {
                _document.getAnnotationsManager().toggleBookmark(page.getLocation());
                supportInvalidateOptionsMenu();
            }
        } else if (aveActions != null && !aveActions.isEmpty()) {
            _readerView.getAveActionController().onAveActionsHappened(button, new ArrayList<>(aveActions));
        }
    }

    @Override
    public String getPageLabelDisplay() {
        Page page = _readerView != null ? _readerView.getCurrentPage() : null;
        return page != null ? (page.getPageIndex() + 1) + " / " + _document.getPages().size() : "";
    }

    @Override
    public void toggleReaderUI() {
        _glasspane.setVisible(!_glasspane.isVisible());
    }

    @Override
    public void onQuitCurrentReaderRequest() {
        finish();
    }

    @Override
    public void onQuitNestedReadersRequest() {
    }

    @Override
    public void onQuitAllReadersRequest() {
        finish();
    }

    /**
     * Closes this reader for a modal one that replaces it.
     */
    public void finishForModalAVE() {
        _finishingForModal = true;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        final Intent intent = getIntent();
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderPause>(OnReaderPause.class) {
            @Override
            public void dispatch(OnReaderPause listener) {
                listener.onReaderPause(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        DispatchListenersManager.getInstance().removeListener(OnReaderQuitRequest.class, this);
        DispatchListenersManager.getInstance().removeListener(OnUIChangeRequestListener.class, this);
        if (_glasspane != null) {
            _glasspane.cleanUp();
        }
        if (_readerView != null) {
            _readerView.release();
        }
        if (_quizzWebServer != null) {
            _quizzWebServer.stop();
        }
        if (isFinishing() && !_finishingForModal) {
            final Intent intent = getIntent();
            DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderFinish>(OnReaderFinish.class) {
                @Override
                public void dispatch(OnReaderFinish listener) {
                    listener.onReaderFinish(intent);
                }
            });
        }
        super.onDestroy();
    }
}
