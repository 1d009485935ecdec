/*
 * Holds application settings parsed from one metadata JSON string kept in the "AccountPref" shared
 * preferences. Construction loads the string and derives the social sharing data, account extra
 * info and library mode from it. setMetadata replaces the string, rebuilds the same three values
 * and writes the string back with a synchronous commit. Annotation and education data are built
 * fresh from the stored string on every getter call rather than cached.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.annotation.model.AnnotationDataFactory;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.education.model.EducationDataFactory;
import com.ralvavan.dp.connection.model.AccountExtraInfo;
import com.ralvavan.dp.connection.model.SocialSharingData;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationData
{

    private static final String TAG = "ApplicationData";

    private static final String ACCOUNT_PREF = "AccountPref";
    private static final String APPLICATION_METADATA_KEY = "ApplicationSettingsMetaData";

    private Context _context;

    /**
     * load replaces this with the stored value, or "" when nothing is stored.
     */
    private String _metadata = null;

    private SocialSharingData _socialSharingData;

    private LibraryMode _libraryMode;

    // The account information
    private AccountExtraInfo _accountExtraInfo;

    private static final String APPLICATION_LIBRARY_MODE_KEY = "libraryMode";

    ApplicationData(Context context)
    {
        _context = context;
        load();
    }

    private void load()
    {
        SharedPreferences preferences = _context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
        _metadata = preferences.getString(APPLICATION_METADATA_KEY, "");
        _socialSharingData = new SocialSharingData(_metadata);
        _accountExtraInfo = new AccountExtraInfo(_metadata);
        parseLibraryMode();
    }

    /**
     * Only the metadata string is persisted; the derived fields are recomputed from it on load.
     */
    private void save()
    {
        SharedPreferences preferences = _context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editPref = preferences.edit();
        editPref.putString(APPLICATION_METADATA_KEY, _metadata);
        editPref.commit();
    }

    void setMetadata(String metaData)
    {
        _metadata = metaData;
        _socialSharingData = new SocialSharingData(_metadata);
        _accountExtraInfo = new AccountExtraInfo(_metadata);
        parseLibraryMode();

        save();

    }

    public SocialSharingData getSocialSharingData()
    {
        return _socialSharingData;
    }

    public AnnotationData getAnnotationData()
    {
        return AnnotationDataFactory.createAnnotationData(_metadata);
    }

    public EducationData getEducationData()
    {
        return EducationDataFactory.createEducationData(_metadata);
    }

    public LibraryMode getLibraryMode()
    {
        return _libraryMode;
    }

    public AccountExtraInfo getAccountExtraInfo()
    {
        return _accountExtraInfo;
    }

    /**
     * Changes only the in-memory value; it is not saved, and the next setMetadata or a new
     * instance rebuilds it from the metadata.
     */
    public void setAccountExtraInfo(AccountExtraInfo acc)
    {
        _accountExtraInfo = acc;
    }

    private void parseLibraryMode()
    {
        _libraryMode = LibraryMode.Default;
        // Empty text and the literal "null" skip parsing and keep Default; malformed JSON is
        // logged and also leaves Default.
        if (!TextUtils.isEmpty(_metadata) && !_metadata.equals("null"))
        {
            try
            {
                JSONObject json = new JSONObject(_metadata);
                if(json.has(APPLICATION_LIBRARY_MODE_KEY)) {
                    String libName = json.getString(APPLICATION_LIBRARY_MODE_KEY);
                    if(!TextUtils.isEmpty(libName)) {
                        // For example, {"libraryMode":"FULLSYNC"} gives FullSync because fromKey
                        // ignores case, while an unknown name falls back to Default.
                        _libraryMode = LibraryMode.fromKey(libName);
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error while parsing library mode", e);
            }
        }
    }

    public enum LibraryMode
    {
        Default("default"),
        FullSync("fullSync");

        private String _key;

        private LibraryMode(String key)
        {
            _key = key;
        }

        public String getKey()
        {
            return _key;
        }

        public static LibraryMode fromKey(String typeKey)
        {
            for (LibraryMode mode : LibraryMode.values()) 
            {
                if (mode.getKey().equalsIgnoreCase(typeKey))
                {
                    return mode;
                }

            }

            return Default;
        }
    }


}
