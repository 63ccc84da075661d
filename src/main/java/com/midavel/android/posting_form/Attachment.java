package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.googlecode.totallylazy.Option;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PostingForm의 첨부 파일을 나타낸다.
 * 사용자가 갤러리 등에서 가져온 로컬 파일이거나, initialData에 의해 표시되어야 하는 원격 파일일 수 있다.
 */
class Attachment {
	// 사용자가 갤러리 등에서 가져온 로컬 파일이거나, initialData에 의해 표시되어야 하는 원격 파일
	public enum Source {
		INITIAL_DATA,
		USER
	}
	public final Source source;
	public final Option<Uri> dataUri; // 파일 본체
	public final Option<String> id; // 원격 파일의 ID 또는 로컬 파일용 식별자
	public final Option<String> objectId;
	public final String filename;
	public final String type;
	public final boolean isLocalFile;
	public final Uri thumbnailUri;
	public final ThumbnailType thumbnailType; // 썸네일 타입(미리보기/아이콘)
	public enum ThumbnailType {
		ICON,		// 아이콘으로 표시해야 함
		PREVIEW,	// 실제 파일(미리보기 가능)
	};
	public final int thumbnailResourceId; // 빌트인 아이콘 리소스 id. 빌트인 아이콘을 쓰지 않으면 0
	public final JSONObject originalJson;
	/** 이벤트 핸들러 */
	Option<View.OnClickListener> onClickListener = Option.none();

	/** 파일타입에 따른 아이콘을 얻기 위한 맵 */
	private static Map<String, Integer> filetypeIcons = null;

	/**
	 * 모듈 초기화 함수. 이 모듈을 사용하기 전에 반드시 한 번 호출해야 한다.
	 * @param context context.
	 */
	public static void sharedInit(Context context) {
		// Loads the type-to-icon map only once. The JSON constructor reads this map when no icon
		// URL is given, so this must run before any fromBxDisk or fromInitialData call.
		if (filetypeIcons == null)
			filetypeIcons = loadBuiltinFiletypeIcons(context);
	}

	/**
	 * 사용자가 갤러리 등에서 가져온 이미지를 나타내는 부가파일을 초기화한다.
	 * @param dataUri 이미지 데이터에 접근할 수 있는 URI.
	 * @param filename 사용자 시점으로본 이미지 파일명. 첨부 파일을 표시할 때 이 파일명이 표시된다.
	 * @param thumbnailUri 아이콘/미리보기 이미지의 URI.
	 * @param thumbnailType 아이콘/미리보기 이미지의 타입
	 * @param localId 로컬 파일용 식별자. 사용자에게 보여지지는 않는다
	 */
	public static Attachment fromLocalFile(Uri dataUri, String filename, Uri thumbnailUri, ThumbnailType thumbnailType, String localId) {
		return new Attachment(Source.USER, dataUri, filename, thumbnailUri, thumbnailType, null, Option.some(localId));
	}
	/**
	 * Local-file form: isLocalFile is always true, objectId is always none and thumbnailResourceId
	 * is always 0. The type is the extension as written, so "photo.JPG" gives "JPG".
	 */
	private Attachment(Source source, Uri dataUri, String filename, Uri thumbnailUri, ThumbnailType thumbnailType, JSONObject originalJson, Option<String> localId) {
		this.source = source;
		this.dataUri = Option.some(dataUri);
		this.id = localId;
		this.objectId = Option.none();
		this.filename = filename;
		this.type = FilenameUtils.getExtension(filename);
		this.isLocalFile = true;
		this.thumbnailUri = thumbnailUri;
		this.thumbnailResourceId = 0;
		this.thumbnailType = thumbnailType;
		this.originalJson = originalJson;
	}

	/**
	 * 디스크에서 선택된 부가파일을 나타내는 Attachment 오브젝트를 초기화한다.
	 * @param attachmentData 부가파일 정보를 담은 JSON 오브젝트.<br/>
	 * 		사용하는 필드:<br/>
	 *       {@code
	 *        {
	 *			type: "file type",
	            name: "file name",
                id: "object id",
                objectId: "object id",
                url: "file url",
                iconUrl: "icon url",
                previewImageUrl: "preview image"
	 *         }
	  }<br/>
	 */
	public static Attachment fromBxDisk(JSONObject attachmentData) throws JSONException {
		return new Attachment(Source.USER, attachmentData);
	}

	/**
	 * initialData에 의해 지정된 부가파일을 나타내는 Attachment 오브젝트를 초기화한다.
	 * @param attachmentData initialData에 의해 지정된 부가파일 정보를 담은 JSON 오브젝트.<br/>
	 * 		사용하는 필드:<br/>
	 *       {@code
	 *        {
	 *			type: "file type",
	            name: "file name",
                url: "file url",
                iconUrl: "icon url"
	 *         }
	  }<br/>
	 */
	public static Attachment fromInitialData(JSONObject attachmentData) throws JSONException {
		return new Attachment(Source.INITIAL_DATA, attachmentData);
	}

	/**
	 * 첨부 파일을 사용자가 길게 눌렀을 때 실행할 이벤트 핸들러를 지정한다.
	 * @param listener 파일이 길게 눌렸을 때 호출할 핸들러.
	 */
	public void setOnClickListener(Option<View.OnClickListener> listener) {
		onClickListener = listener;
	}

	private Attachment(Source source, JSONObject data) throws JSONException {
		this.source = source;
		this.originalJson = data;
		// The lowercase key wins over the uppercase one. This also holds for id and name below.
		this.dataUri = Option.option(originalJson.optString("url", null))
							 .orElse(Option.option(originalJson.optString("URL", null)))
							 .map(uri -> Uri.parse(UrlRecognizer.getFinalURL(uri)));
		this.id = Option.option(originalJson.optString("id", null))
						.orElse(Option.option(originalJson.optString("ID", null)));
		this.objectId  = Option.option(originalJson.optString("objectId", null));
		// Throws when neither "name" nor "NAME" is present, so every JSON attachment needs a name.
		this.filename   = Option.option(originalJson.optString("name", null))
								.orElse(Option.option(originalJson.optString("NAME", null)))
								.get();
		// When "type" is missing this gives an empty string. The fallback icon lookup below uses
		// getString instead, which throws.
		this.type = originalJson.optString("type");
		this.isLocalFile = false;
		String iconUri = null;
		int iconResourceId = 0;
		{
			String previewImageUrl = originalJson.optString("previewImageUrl", null);
			// A preview image takes priority over iconUrl and IMAGE, and it marks the thumbnail as
			// PREVIEW.
			if (previewImageUrl != null) {
				this.thumbnailType = ThumbnailType.PREVIEW;
				iconUri = previewImageUrl;
			} else {
				this.thumbnailType = ThumbnailType.ICON;
				iconUri = Option.option(originalJson.optString("iconUrl", null))
						        .orElse(Option.option(originalJson.optString("IMAGE", null)))
						        .getOrElse((String)null);
			}
		}
		// A built-in icon is used only when no image URL is found. An unknown type, or a type
		// whose icon resolved to 0, falls back to the unknown-file icon.
		if (iconUri == null) {
			String type = originalJson.getString("type");
			Integer builtinIconId = filetypeIcons.get(type);
			iconResourceId = (builtinIconId != null) ? builtinIconId.intValue() : 0;
			if (iconResourceId == 0)
				iconResourceId = R.drawable.filetype_icon_unknown;
		}
		this.thumbnailUri = Uri.parse(UrlRecognizer.getFinalURL(iconUri));
		this.thumbnailResourceId = iconResourceId;
	}

	/**
	 * Each element child needs both "icon" and "name" attributes, or this throws. Text and comment
	 * nodes are skipped. A duplicate name overwrites the earlier entry.
	 */
	private static Map<String, Integer> loadBuiltinFiletypeIcons(Context context) {
		Map<String, Integer> icons = new HashMap<>();
		Resources resources = context.getResources();
		InputStream rawXmlIcons = resources.openRawResource(R.raw.file_type_icons);
		// Throws if the raw resource cannot be parsed.
		Node iconsXml = Utils.readXmlDocument(rawXmlIcons).get();
		NodeList iconNodes = iconsXml.getChildNodes();
		for (int i = 0; i < iconNodes.getLength(); i++) {
			Node node = iconNodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// With a null defType, the icon attribute must carry its resource type, as in
			// "drawable/name". An unresolved name yields 0, which is stored as is.
			int iconId = resources.getIdentifier(
					node.getAttributes().getNamedItem("icon").getTextContent(),
					null,
					context.getPackageName()
			);
			String name = node.getAttributes().getNamedItem("name").getTextContent();
			icons.put(name, iconId);
		}
		return icons;
	}
}
