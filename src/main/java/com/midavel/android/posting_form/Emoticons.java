/*
 * Builds the emoticon panel for the posting form and loads emoticon data into it. One adapter
 * lives for the whole object, so emoticons added through add appear in every panel that createView
 * inflates. loadBuiltin reads the packaged set from a raw XML resource and parseFromServer turns a
 * JSON array into emoticons; both only return collections, which callers feed back through add.
 * Emoticon clicks go to the adapter's listener and delete clicks to the listener kept here.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.functional.Fn;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Emoticons {

	private final Context context;
	private final LayoutInflater layoutInflater;
	private final EmoticonAdapter adapter;
	private Fn.VoidProcedure onDeleteButtonClickListener = null;

	public Emoticons(Context context) {
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new EmoticonAdapter(context);
	}

	public void add(Emoticon emoticon) {
		adapter.add(emoticon);
	}

	public void setOnEmoticonClickListener(Fn.VoidUnary<Emoticon> onEmoticonClickListener) {
		adapter.setOnEmoticonClickListener(onEmoticonClickListener);
	}

	public void setOnDeleteButtonClickListener(Fn.VoidProcedure onDeleteButtonClickListener) {
		this.onDeleteButtonClickListener = onDeleteButtonClickListener;
	}

	public View createView(ViewGroup containerView) {
		final View view = layoutInflater.inflate(R.layout.post_emoticon_panel, containerView, false);
		final GridView grid = (GridView) view.findViewById(R.id.postEmoticonGrid);
		grid.setAdapter(adapter);

		final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.postEmoticonDeleteButton);
		// The field is read when the button is clicked, so a listener set after createView is
		// still used.
		deleteButton.setOnClickListener(v -> {
			if (onDeleteButtonClickListener != null) {
				onDeleteButtonClickListener.call();
			}
		});

		return view;
	}

	public Collection<Emoticon> loadBuiltin() {
		final Collection<Emoticon> emoticons = new LinkedList<>();
		final Resources res = context.getResources();
		final Node rootNode = Utils.readXmlDocument(res.openRawResource(R.raw.post_emoticons)).get();
		// Each emoticon is expected as an element directly under the root; whitespace text and
		// comment nodes among them are skipped by the type check below.
		final NodeList emoticonNodes = rootNode.getChildNodes();

		for (int childIndex = 0; childIndex < emoticonNodes.getLength(); ++childIndex) {
			Node emoticonNode = emoticonNodes.item(childIndex);

			if (emoticonNode.getNodeType() == Node.ELEMENT_NODE) {
				final String drawableName = emoticonNode.getAttributes().getNamedItem("bitmap").getTextContent();
				// With no default type given, getIdentifier needs the bitmap attribute to carry
				// the type as well, as in drawable/name.
				final int drawableResourceId = res.getIdentifier(drawableName, null, context.getPackageName());
				final String text = emoticonNode.getAttributes().getNamedItem("text").getTextContent();

				emoticons.add(new Emoticon(BitmapFactory.decodeResource(res, drawableResourceId), text));
			}
		}

		return emoticons;
	}

	public Collection<Emoticon> parseFromServer(JSONArray data) {
		final Collection<Emoticon> emoticons = new LinkedList<>();

		// Entries are parsed one by one: an entry that is not an object or lacks url or symbol is
		// logged and skipped while the rest are still returned; an empty array yields an empty
		// collection.
		for (int i = 0; i < data.length(); ++i) {
			try {
				final JSONObject emoticonData = data.getJSONObject(i);
				final String url = emoticonData.getString("url");
				final String text = emoticonData.getString("symbol");

				emoticons.add(new Emoticon(url, text));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return emoticons;
	}
}
