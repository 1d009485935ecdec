/*
 * Sends dispatcher analytics calls to Piwik trackers. The constructor reads the default domain and
 * site id from resources, then creates the default tracker at once. Trackers are cached in a map
 * keyed by URL and site id, created on first request, and null is returned when the URL is
 * malformed. Views and events go to the default tracker. Login and logout set the user id on every
 * tracker cached so far. A lazily built inner transformer turns event properties into TrackMe
 * objects.
 */
package com.ralvavan.piwikanalyticslibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.analyticsmanagerlibrary.AnalyticsDispatcherInterface;
import com.ralvavan.analyticsmanagerlibrary.DefaultAnalyticsEvent;

import java.net.MalformedURLException;
import java.util.HashMap;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.QueryParams;
import org.piwik.sdk.TrackMe;
import org.piwik.sdk.Tracker;

public class PiwikAnalyticsController
  implements AnalyticsDispatcherInterface.AnalyticsControllerInterface<PiwikAnalyticsController.PiwikAnalyticsTransformer>
{
  protected Context _context;
  /**
   * Keyed by plain string concatenation of url and siteId, so domain "d" with site 12 is stored
   * under "d12".
   */
  protected HashMap<String, Tracker> _trackers = new HashMap();
  protected String _defaultDomain;
  /**
   * Stays 0 when the site id resource does not parse as an integer.
   */
  protected int _defaultSiteId;
  protected PiwikAnalyticsTransformer _eventTransformer;

  public PiwikAnalyticsController(Context context)
  {
    this._context = context;

    this._defaultDomain = this._context.getResources().getString(R.string.piwik_analytics_default_domain);
    try
    {
      this._defaultSiteId = Integer.parseInt(this._context.getResources().getString(R.string.piwik_analytics_default_site_id));
    }
    catch (NumberFormatException e)
    {
      // Failure is only logged; construction goes on with site id 0.
      Log.w("PiwikAnController", "" + e.getMessage());
    }
    // Creates and caches the default tracker now, so the login and logout loops reach it even
    // before any view or event is sent.
    getDefaultTracker();
  }

  /**
   * Synchronized to guard the cache. On MalformedURLException nothing is cached and null is
   * returned, so a later call tries to create the tracker again.
   */
  public synchronized Tracker getTracker(String url, int siteId)
  {
    try
    {
      if (!this._trackers.containsKey(url + siteId))
      {
        Tracker t = Piwik.getInstance(this._context).newTracker(url, siteId);
        this._trackers.put(url + siteId, t);
      }
      return this._trackers.get(url + siteId);
    }
    catch (MalformedURLException e) {
      e.printStackTrace();
    }return null;
  }

  /**
   * A null or empty url falls back to the default domain and site id.
   */
  synchronized Tracker getBestTracker(String url, int siteId)
  {
    if (!TextUtils.isEmpty(url)) {
      return getTracker(url, siteId);
    }
    return getDefaultTracker();
  }

  synchronized Tracker getDefaultTracker() {
    return getTracker(this._defaultDomain, this._defaultSiteId);
  }

  public void trackLogin(DefaultAnalyticsEvent inEvent)
  {
    // Only trackers already in the cache receive the user id; a tracker created later starts
    // without it.
    for (String key : this._trackers.keySet()) {
      this._trackers.get(key).setUserId(buildEventTransformer().transformLogin(inEvent));
    }
  }

  public void trackLogOut(DefaultAnalyticsEvent inEvent)
  {
    for (String key : this._trackers.keySet()) {
      // Logout sets the user id to the empty string returned by transformLogout.
      this._trackers.get(key).setUserId(buildEventTransformer().transformLogout(inEvent));
    }
  }

  public void sendView(DefaultAnalyticsEvent inEvent)
  {
    String path = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_PATH);
    String name = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_NAME);
    // Name and path are joined with a space: name "Home" and path "/a" give "Home /a", and an
    // empty path gives just "Home".
    String url = TextUtils.isEmpty(path) ? name : name + " " + path;

    // Checked because getTracker returns null when tracker creation failed.
    if (getDefaultTracker() != null)
      getDefaultTracker().trackScreenView(url, name);
  }

  public void sendEvent(DefaultAnalyticsEvent inEvent)
  {
    // An event that carries a VIEW_NAME is also recorded as a screen view before the event itself.
    if (inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_NAME) != null) {
      sendView(inEvent);
    }
    if (getDefaultTracker() != null)
      getDefaultTracker().track(buildEventTransformer().transformEvent(inEvent));
  }

  /**
   * Lazy creation without synchronization; the transformer has no fields, so the instance is
   * reused freely.
   */
  public PiwikAnalyticsTransformer buildEventTransformer()
  {
    if (this._eventTransformer == null) {
      this._eventTransformer = new PiwikAnalyticsTransformer();
    }
    return this._eventTransformer;
  }

  public class PiwikAnalyticsTransformer
    implements AnalyticsDispatcherInterface.AnalyticsEventTransformerInterface
  {
    public PiwikAnalyticsTransformer()
    {
    }

    public String transformLogin(DefaultAnalyticsEvent inEvent)
    {
      return inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.USER_ID);
    }

    public String transformLogout(DefaultAnalyticsEvent inEvent)
    {
      return "";
    }

    public TrackMe transformViewEvent(DefaultAnalyticsEvent inEvent)
    {
      String path = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_PATH);
      String name = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_NAME);

      TrackMe trackme = new TrackMe().set(QueryParams.URL_PATH, TextUtils.isEmpty(path) ? name : name + " " + path).set(QueryParams.ACTION_NAME, name);

      return null;
    }

    public TrackMe transformEvent(DefaultAnalyticsEvent inEvent)
    {
      String eventCategory = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.CATEGORY);
      String actionName = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION);
      String name = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.NAME);
      String label = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.LABEL);
      String statIdentifier = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.STAT_IDENTIFIER);
      String url = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.URL);
      String value = inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VALUE);

      String action = actionName;

      if (!TextUtils.isEmpty(name))
      {
        // ACTION "open" with NAME "menu" becomes "open_menu".
        action = action + "_" + name;
      }

      // The label is extended in turn with stat identifier, url and value, joined by underscores
      // and skipping empty ones; for example, no label with stat "s1" and value "3" gives "s1_3".
      if (!TextUtils.isEmpty(statIdentifier))
      {
        label = TextUtils.isEmpty(label) ? statIdentifier : label + "_" + statIdentifier;
      }

      if (!TextUtils.isEmpty(url))
      {
        label = TextUtils.isEmpty(label) ? url : label + "_" + url;
      }

      if (!TextUtils.isEmpty(value))
      {
        label = TextUtils.isEmpty(label) ? value : label + "_" + value;
      }

      // Category, combined action and built label go out as the Piwik event category, action and
      // name.
      return new TrackMe().set(QueryParams.EVENT_CATEGORY, eventCategory).set(QueryParams.EVENT_ACTION, action).set(QueryParams.EVENT_NAME, label);
    }
  }
}
