/*
 * The constructor settles the server and status once from the JSON; all other getters read the
 * JSON on every call, with missing keys and JSON nulls coming back as null. Pref saves the map
 * through toJson and rebuilds it through the constructor.
 */
package com.midavel.android.app;

import com.midavel.android.Utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The portal's app map: the main, left and right page URLs (may be relative), the app settings
 * URL, the checkout path and the style flag, checked into a Status.
 */
public class SiteMap
{
	public enum Status
	{
		SUCCESS,
		NO_MAIN_PAGE,
		NO_MOBILE,
		UNKNOWN
	}

	private final JSONObject json;
	private final URL server;
	private final Status status;

	/**
	 * A null json gives an empty map with status UNKNOWN.
	 */
	public SiteMap(URL server, JSONObject json)
	{
		// Replacing null with an empty object lets every getter run without null checks.
		this.json = json != null ? json : new JSONObject();
		// A valid "server" in the JSON wins over the given one; an empty or malformed one falls
		// back to it.
		this.server = parseServer(optString("server"), server);
		// Must come after json is set, because parseStatus reads "main" through getMain.
		this.status = parseStatus(optString("status"));
	}

	private URL parseServer(String value, URL defaultServer)
	{
		if (value == null || value.isEmpty())
		{
			return defaultServer;
		}
		try
		{
			return new URL(value);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return defaultServer;
		}
	}

	private Status parseStatus(String value)
	{
		if ("success".equals(value))
		{
			// a map that names no main page has nothing to show
			String main = getMain();
			// For example, status "success" with an empty "main" gives NO_MAIN_PAGE.
			return main != null && !main.isEmpty() ? Status.SUCCESS : Status.NO_MAIN_PAGE;
		}
		if ("main_page_not_found".equals(value))
		{
			return Status.NO_MAIN_PAGE;
		}
		if ("mobile_not_found".equals(value))
		{
			return Status.NO_MOBILE;
		}
		// A missing status or any other text lands here.
		return Status.UNKNOWN;
	}

	// null for a missing key or a JSON null
	private String optString(String key)
	{
		return json.isNull(key) ? null : json.optString(key);
	}

	public Status getStatus()
	{
		return status;
	}

	public URL getServer()
	{
		return server;
	}

	/**
	 * The map's own path, else the app's checkout path (read only when asked, because it needs the
	 * running AppActivity).
	 */
	public String getCheckoutUrlPath()
	{
		String path = optString("checkoutUrlPath");
		return path != null ? path : Utils.getCheckoutUrlPath();
	}

	public String getMain()
	{
		return optString("main");
	}

	public String getLeft()
	{
		return optString("left");
	}

	public String getRight()
	{
		return optString("right");
	}

	/**
	 * URL of the app settings JSON (a relative one resolved against the server), null when the
	 * map names none.
	 */
	public String getSettings()
	{
		String settings = optString("settings");
		try
		{
			// A relative path is resolved against the server's URL, while an absolute URL replaces
			// it; with a null server a relative path cannot be resolved.
			return settings != null ? new URL(server, settings).toString() : null;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			// The unresolved text is returned then, so callers may get a relative path.
			return settings;
		}
	}

	public boolean isModernB24Style()
	{
		return json.optBoolean("useModernStyle", false);
	}

	/**
	 * A copy of the map as it came from the server, the form Pref saves.
	 */
	public JSONObject toJson() throws JSONException
	{
		// The round trip through text gives an independent object, so changes to the result never
		// reach this map.
		return new JSONObject(json.toString());
	}
}
