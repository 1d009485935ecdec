package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavan.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.LocaleUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LanguagesManager {
    private final String  DEBUG_TAG = this.getClass().getName() ;
    private Context m_oParent ;
    private List<Locale> _authorizedLocales ;
    private Locale _defaultLocale ;

    /**
     * Constructor for LanguagesManager
     * @param oParent
     */
    public LanguagesManager(Context oParent){
        m_oParent=oParent;
        _defaultLocale = Locale.ENGLISH;
        _authorizedLocales = new ArrayList<>() ;
    }

    public interface LanguagesInitializationListener {
        public void onLanguagesInitialized();
    }

    /**
     * Load the languages configuration from an xml file
     * @param fileName : name of the xml file
     * @param languagesInitializationListener : listener for the languages configuration initialization
     */
    public void loadConfigurationFromFile(String fileName, LanguagesInitializationListener languagesInitializationListener){
        ParseSettingsXmlTask parseSettingsXmlTask = new ParseSettingsXmlTask();
        parseSettingsXmlTask.setLanguagesInitializationListener(languagesInitializationListener);
        parseSettingsXmlTask.execute(fileName);
    }

    /**
     * Load the languages configuration from an xml file
     * @param fileName : name of the xml file
     */
    public void loadConfigurationFromFile(String fileName){
        loadConfigurationFromFile(fileName,null);
    }

    /**
     * Load the languages configuration from the default locale and the language authorized locales
     * @param languageDefault : default language
     * @param languageAuthorized : the language authorized
     */
    public void loadConfiguration(String languageDefault, List<String> languageAuthorized) {
        setDefaultLanguage(languageDefault);
        setAuthorizedLanguages(languageAuthorized);

        applyApprovedLanguage();
    }

    /**
     * Load the languages configuration from the default locale and the language authorized locales
     * @param localeDefault : default locale
     * @param _authorizedLocales : the locale authorized
     */
    public void loadConfiguration(Locale localeDefault, List<Locale> _authorizedLocales) {
        setDefaultLocale(localeDefault);
        setAuthorizedLocales(_authorizedLocales);

        applyApprovedLanguage();
    }

    /**
     * Set the default language for the locale
     * @param language : code language
     */
    public void setDefaultLanguage(String language) {
        Locale locale=null;

        try {
            locale = LocaleUtils.toLocale(language);
        }catch (Exception e){
            e.printStackTrace();
        }

        setDefaultLocale(locale);
    }

    /**
     * Set the authorized languages
     * @param languagesAuthorized : code language authorized
     */
    public void setAuthorizedLanguages(List<String> languagesAuthorized) {
        List<Locale> finalLocalesList = new ArrayList<>() ;

        for (String  languageCode : languagesAuthorized) {

            Locale localeCurrent ;
            try {
                localeCurrent = LocaleUtils.toLocale(languageCode);

                if (localeCurrent!=null) {
                    finalLocalesList.add(localeCurrent);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        setAuthorizedLocales(finalLocalesList);
    }

    /**
     * Set the default locale configuration
     * @param localeDefault : default locale
     */
    public void setDefaultLocale(Locale localeDefault) {
        _defaultLocale = localeDefault;

        // define english as default if no language is defined
        if (_defaultLocale == null) {
            _defaultLocale = Locale.ENGLISH;
        }
    }

    /**
     * Set the authorized locales
     * @param languagesAuthorized : locale authorized
     */
    public void setAuthorizedLocales(List<Locale> languagesAuthorized) {
        _authorizedLocales.clear();
        _authorizedLocales.addAll(languagesAuthorized);
    }

    /**
     * Apply the language from the approved languages list
     */
    public void applyApprovedLanguage() {
        // get the current configuration
        Locale currentLocale = m_oParent.getResources().getConfiguration().locale;
        boolean applyDefaultLanguage = true;

        // check the current language
        if(isLanguageAuthorized(currentLocale))
            applyDefaultLanguage = false;

        // set the default language if the current one is not authorized
        if(applyDefaultLanguage) {
            // set the new default configuration
            Configuration config = m_oParent.getResources().getConfiguration();
            config.locale = _defaultLocale;
            Locale.setDefault(_defaultLocale);
            m_oParent.getResources().updateConfiguration(config, m_oParent.getResources().getDisplayMetrics());
        }
    }

    /**
     * Check if the locale is authorized
     * @param locale
     * @return : is the locale authorized
     */
    private boolean isLanguageAuthorized(Locale locale) {
        boolean isLanguageAuthorized = isAllLanguagesAuthorized() ;

        if(!isAllLanguagesAuthorized()) {
            Iterator<Locale> iterator = _authorizedLocales.iterator();

            while (!isLanguageAuthorized && iterator.hasNext()) {
                Locale localeAuthorized = iterator.next();

                if (localeAuthorized.getLanguage().equals(locale.getLanguage())) {
                    isLanguageAuthorized = true;
                }
            }
        }

        return isLanguageAuthorized;
    }

    /**
     * Check if the approved languages list is empty
     * @return isAllLanguagesAuthorized
     */
    private boolean isAllLanguagesAuthorized() {
        boolean isAllLanguagesAuthorized = false;

        if(_authorizedLocales.isEmpty()) {
            isAllLanguagesAuthorized = true;
        }

        return isAllLanguagesAuthorized;
    }

    /**
     * Class to parse an xml file asyncronously and to initialize locales configuration
     */
    private class ParseSettingsXmlTask extends AsyncTask<String, Void, Void> {

        private LanguagesInitializationListener _languagesInitializationListener;

        public void setLanguagesInitializationListener(LanguagesInitializationListener languagesInitializationListener){
            _languagesInitializationListener = languagesInitializationListener;
        }

        private void performLanguagesInitialized(){
            if(_languagesInitializationListener != null){
                _languagesInitializationListener.onLanguagesInitialized();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            String fileName = "";
            if (params.length > 0) {
                fileName = params[0];
            }

            InputStream inputStream = ResourceUtils.getInputStream(m_oParent, getClass(), fileName);
            if (inputStream == null)
                Log.d(DEBUG_TAG, "No default locale set");
            else {
                ApplicationConfigurationDocumentHandler settingsConfigurationDocumentHandler = new ApplicationConfigurationDocumentHandler();
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();
                    XMLReader xmlReader = saxParser.getXMLReader();
                    xmlReader.setContentHandler(settingsConfigurationDocumentHandler);
                    xmlReader.parse(new InputSource(inputStream));
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (settingsConfigurationDocumentHandler.isParsingFinished())
                    loadConfiguration(settingsConfigurationDocumentHandler.getLanguageDefault(), settingsConfigurationDocumentHandler.getLanguagesAuthorized());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            performLanguagesInitialized();
        }
    }
}
