/*
 * SAX handler that keeps the default attribute of the languages element and the trimmed text of
 * each language element. The getters hold complete values only once isParsingFinished turns true,
 * which happens at endDocument.
 */
package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the languages of the application configuration file:
 * {@code <languages default="en"><language>en</language><language>fr</language></languages>}.
 */
public class ApplicationConfigurationDocumentHandler extends DefaultHandler {

    private static final String TAG_LANGUAGES = "languages";
    private static final String TAG_LANGUAGE = "language";
    private static final String ATTRIBUTE_DEFAULT = "default";

    private String _languageDefault;
    private final List<String> _languagesAuthorized = new ArrayList<>();
    private boolean _parsingFinished = false;
    private StringBuilder _text;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // localName is empty when the parser is not namespace aware, so the qualified name is used
        // then.
        String name = localName.isEmpty() ? qName : localName;
        if (TAG_LANGUAGES.equals(name)) {
            // Null if the attribute is absent; a second languages element would overwrite it.
            _languageDefault = attributes.getValue(ATTRIBUTE_DEFAULT);
        } else if (TAG_LANGUAGE.equals(name)) {
            // A new buffer per language element, because characters may be delivered in several
            // chunks; text outside these elements is ignored since the buffer is null there.
            _text = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_text != null) {
            _text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName.isEmpty() ? qName : localName;
        if (TAG_LANGUAGE.equals(name) && _text != null) {
            // Trimmed, e.g. " fr " gives "fr"; blank entries are skipped and duplicates are kept.
            String language = _text.toString().trim();
            if (!language.isEmpty()) {
                _languagesAuthorized.add(language);
            }
            _text = null;
        }
    }

    @Override
    public void endDocument() {
        _parsingFinished = true;
    }

    public String getLanguageDefault() {
        return _languageDefault;
    }

    public List<String> getLanguagesAuthorized() {
        return _languagesAuthorized;
    }

    public boolean isParsingFinished() {
        return _parsingFinished;
    }
}
