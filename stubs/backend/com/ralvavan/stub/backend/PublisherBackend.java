/*
 * Stand-in for the publisher's backend: the app's server (applicationController.php, its media and Kyashu image
 * URLs, issue source downloads and search engine) can't be had, so this small HTTP server on 127.0.0.1 speaks the
 * app's own protocol — form posts with pattern/service and data sealed by the app's DPConnect — and answers from
 * a catalogue data file (stubs/backend/catalogue.json) and in-memory state. Started by the tests and by the start
 * command; see /work/tools/notes/backend.md for its URLs and catalogue ids.
 */
package com.ralvavan.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvavan.dp.connection.utils.DPConnect;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in publisher backend: start(), getBaseUrl(), stop().
 */
public class PublisherBackend
{
    /** The catalogue read when none is given: the file beside these sources, from the project root. */
    public static final String DEFAULT_CATALOGUE = "stubs/backend/catalogue.json";

    private static final String CORE_PATH = "/applicationController.php";

    private final Catalogue _catalogue;
    private final BackendServices _services;
    private final DPConnect _dpConnect;
    private final List<String> _recordedPosts = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean _unavailable;
    private HttpServer _server;
    private String _baseUrl;

    /**
     * A backend over the catalogue named by the system property "backend.catalogue", else {@link #DEFAULT_CATALOGUE}.
     */
    public PublisherBackend() throws IOException
    {
        this(new File(System.getProperty("backend.catalogue", DEFAULT_CATALOGUE)));
    }

    public PublisherBackend(File catalogue) throws IOException
    {
        _catalogue = new Catalogue(catalogue);
        _services = new BackendServices(_catalogue);
        JsonObject application = _catalogue.getApplication();
        _dpConnect = new DPConnect(Json.str(application, "serverKey"), Json.str(application, "applicationKey"));
    }

    /** Starts on a free port of 127.0.0.1. */
    public PublisherBackend start() throws IOException
    {
        return start(0);
    }

    /** Starts on the given port of 127.0.0.1 (0 for a free one). */
    public PublisherBackend start(int port) throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
        _baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
        _services.setBaseUrl(_baseUrl);
        return this;
    }

    public void stop()
    {
        if (_server != null)
        {
            _server.stop(0);
            _server = null;
        }
    }

    /** @return "http://127.0.0.1:port", without a trailing slash */
    public String getBaseUrl()
    {
        return _baseUrl;
    }

    /** While true, the core URL answers HTTP 503 (server in maintenance). */
    public void setUnavailable(boolean unavailable)
    {
        _unavailable = unavailable;
    }

    /** The POSTs received on paths the server does not serve (analytics), as "path?query\nbody". */
    public List<String> getRecordedPosts()
    {
        synchronized (_recordedPosts)
        {
            return new ArrayList<>(_recordedPosts);
        }
    }

    // region HTTP

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            if (path.equals(CORE_PATH))
            {
                if (_unavailable)
                {
                    send(exchange, 503, "text/plain", "Service unavailable".getBytes(StandardCharsets.UTF_8));
                }
                else
                {
                    Map<String, String> form = parseForm(query);
                    form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                    sendJson(exchange, 200, core(form));
                }
            }
            else if (path.startsWith("/media/") || path.startsWith("/wsapi/"))
            {
                image(exchange, path, parseForm(query));
            }
            else if (path.startsWith("/sources/"))
            {
                source(exchange, path, parseForm(query));
            }
            else if (path.startsWith("/search/"))
            {
                search(exchange, path.substring("/search".length()), parseForm(query), body);
            }
            else if (path.startsWith("/portal"))
            {
                portal(exchange);
            }
            else if (post)
            {
                _recordedPosts.add(path + (query == null ? "" : "?" + query) + "\n" + new String(body, StandardCharsets.UTF_8));
                sendJson(exchange, 200, new JsonObject());
            }
            else
            {
                send(exchange, 404, "text/plain", ("No " + path).getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (RuntimeException e)
        {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Parses a query string; a value with no '%' escape is kept as sent (so a '+' of Base64 data survives).
     */
    private static Map<String, String> parseForm(String query) throws UnsupportedEncodingException
    {
        Map<String, String> form = new HashMap<>();
        if (query == null || query.isEmpty())
        {
            return form;
        }
        for (String pair : query.split("&"))
        {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(name, value.contains("%") ? URLDecoder.decode(value, "UTF-8") : value);
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException
    {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // endregion

    // region core protocol

    /** Answers a post of applicationController.php: {"result":{status, message}, "data":{sealed reply}}. */
    private JsonObject core(Map<String, String> form)
    {
        JsonObject response = new JsonObject();
        JsonObject result = new JsonObject();
        response.add("result", result);
        try
        {
            if (!_catalogue.getBundleId().equals(form.get("appCertificate")))
            {
                throw new ServiceError(ServiceError.MISSING_APP_CERTIFICATE, "Unknown application certificate");
            }
            JsonObject request;
            try
            {
                request = JsonParser.parseString(unseal(form.get("data"))).getAsJsonObject();
            }
            catch (RuntimeException e)
            {
                throw new ServiceError(ServiceError.MALFORMED_DATA, "Unreadable data: " + e.getMessage());
            }
            JsonObject reply = _services.handle(form.get("pattern"), form.get("service"), request);
            result.addProperty("status", "0");
            result.addProperty("message", "");
            response.add("data", seal(reply.toString()));
        }
        catch (ServiceError e)
        {
            result.addProperty("status", String.valueOf(e.getStatus()));
            result.addProperty("message", e.getMessage());
        }
        return response;
    }

    /** Reads the data dictionary {crypt, seal{crypted, envKey}} DPConnect made: JSON text or Base64 of it. */
    private static JsonObject dictionary(String text)
    {
        String json = text.trim();
        if (!json.startsWith("{"))
        {
            String base64 = json.replace(' ', '+').replace('-', '+').replace('_', '/');
            json = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        }
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private String unseal(String data)
    {
        JsonObject dictionary = dictionary(data);
        JsonObject seal = dictionary.getAsJsonObject("seal");
        return _dpConnect.stringWithDataDictionary(Json.str(dictionary, "crypt"), Json.str(seal, "crypted"), Json.str(seal, "envKey"));
    }

    private JsonObject seal(String json)
    {
        return dictionary(_dpConnect.encodedDataWithString(json));
    }

    // endregion

    // region media, sources, search, portal

    /**
     * A placeholder image: media/title/&lt;bundleId&gt; takes the title's colour, any other image URL the colour of
     * the catalogue object its id names; the size comes from the query (default 300 x 400).
     */
    private void image(HttpExchange exchange, String path, Map<String, String> query) throws IOException
    {
        String colour;
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/media/title/"))
        {
            colour = Json.str(_catalogue.title(lastSegment), "color");
        }
        else
        {
            String id = firstNonNull(query.get("id"), query.get("ids"), query.get("imageId"), query.get("image"), query.get("file"), lastSegment);
            colour = _catalogue.imageColour(id.split(",")[0].replaceAll("\\.png$", ""));
        }
        if (colour == null)
        {
            send(exchange, 404, "text/plain", ("No image " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int width = parseInt(firstNonNull(query.get("width"), query.get("w")), 0);
        int height = parseInt(firstNonNull(query.get("height"), query.get("h")), 0);
        width = width > 0 ? width : height > 0 ? height * 3 / 4 : 300;
        height = height > 0 ? height : width * 4 / 3;
        send(exchange, 200, "image/png", PlaceholderPng.solid(PlaceholderPng.parseColour(colour), width, height));
    }

    /** GET /sources/&lt;issueId&gt;/&lt;sourceId&gt;[/&lt;part&gt;]?key=... */
    private void source(HttpExchange exchange, String path, Map<String, String> query) throws IOException
    {
        String[] segments = path.substring("/sources/".length()).split("/");
        if (segments.length < 2)
        {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        try
        {
            int part = segments.length > 2 ? parseInt(segments[2], -1) : 0;
            byte[] file = _services.download(segments[0], segments[1], part, query.get("key"));
            send(exchange, 200, "application/zip", file);
        }
        catch (ServiceError e)
        {
            int status = e.getStatus() == ServiceError.ISSUE_NOT_ACQUIRED ? 403 : 404;
            send(exchange, status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void search(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws IOException
    {
        try
        {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JsonObject json = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            JsonElement answer = _services.searchEngine(path, query.get("token"), json);
            if (answer == null)
            {
                send(exchange, 404, "text/plain", ("No " + path).getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                sendJson(exchange, 200, answer);
            }
        }
        catch (ServiceError e)
        {
            send(exchange, 401, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The portal page: the catalogue's titles. */
    private void portal(HttpExchange exchange) throws IOException
    {
        StringBuilder html = new StringBuilder("<html><body><ul>");
        for (JsonObject title : _catalogue.list("titles"))
        {
            html.append("<li>").append(Json.str(title, "name")).append("</li>");
        }
        html.append("</ul></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String firstNonNull(String... values)
    {
        for (String value : values)
        {
            if (value != null && !value.isEmpty())
            {
                return value;
            }
        }
        return null;
    }

    private static int parseInt(String value, int defaultValue)
    {
        try
        {
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    // endregion
}
