/*
 * Holds a mail's subject, its body and three recipient lists for action type 817.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a mail.
 */
public class AveActionSendMail extends AveActionDescription {

    private String _subject;
    private String _body;
    /**
     * The lists start empty and their getters return them by reference, so callers such as the
     * parser add addresses directly instead of through setters.
     */
    private List<String> _to = new ArrayList<>();
    private List<String> _CC = new ArrayList<>();
    private List<String> _BCC = new ArrayList<>();

    public AveActionSendMail() {
        super(817);
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public String getBody() {
        return _body;
    }

    public void setBody(String body) {
        _body = body;
    }

    public List<String> getTo() {
        return _to;
    }

    public List<String> getCC() {
        return _CC;
    }

    public List<String> getBCC() {
        return _BCC;
    }
}
