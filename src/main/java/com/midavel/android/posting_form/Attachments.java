/*
 * Keeps the form's ordered attachment list in step with a horizontal strip of preview views, so
 * that each attachment's index in attachmentList equals its preview's child index in
 * previewContainer. createView has to run first, because adding, removing and panel toggling all
 * use the panel and container it inflates. add skips duplicates, appends a preview whose thumbnail
 * loads through a shared Picasso instance, and notifies the data listener. A preview's remove
 * button reverses this and hides the panel once the list is empty. Opening sends local files to a
 * viewing activity and remote ones to RemoteFileViewer.
 */
package com.midavel.android.posting_form;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.net.HttpsTweakAwareDownloader;
import com.midavel.android.remote_file_viewer.RemoteFileViewer;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequences;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;

/**
 * PostingForm의 부가파일 목록을 관리한다.
 */
class Attachments {
	private final Context context;
	private final LayoutInflater layoutInflater;
	private HorizontalScrollView previewPanel = null;
	private ViewGroup previewContainer = null;
	private final ArrayList<Attachment> attachmentList = new ArrayList<>();
	private OnDataChangeListener onDataChangeListener = null;
	private OnPanelVisibilityListener onPanelVisibilityListener = null;

	/**
	 * Static, so every instance shares one downloader and image cache; it is built only while
	 * still null, using the context of the first constructor call.
	 */
	private static Picasso picasso; // 첨부 파일 미리보기 표시에 사용할 이미지 다운로더/캐시

	public interface OnDataChangeListener {
		public void onDataChanged();
		public void onRemoved(Attachment attachment);
	}
	public interface OnPanelVisibilityListener {
		public void onPanelVisibilityChanged(boolean panelVisible);
	}


	public Attachments(Context context) {
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 미리보기용 Picasso 초기화. HttpsTweakAwareDownloader 사용
		if (picasso == null) {
			picasso = new Picasso.Builder(context)
								 .downloader(new HttpsTweakAwareDownloader())
								 .build();
		}
	}

	/**
	 * The panel is inflated without attaching it to rootView, so the caller must add the returned
	 * view itself.
	 */
	public View createView(ViewGroup rootView) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		previewPanel = (HorizontalScrollView) inflater.inflate(R.layout.post_attachment_panel, rootView, false);
		previewContainer = (LinearLayout)previewPanel.findViewById(R.id.postAttachmentPreviewContainer);
		return previewPanel;
	}

	/**
	 * A read-only wrapper over the live list, so later adds and removes show through it.
	 */
	public Collection<Attachment> getAttachmentList() {
		return Collections.unmodifiableCollection(attachmentList);
	}

	public void add(final Attachment newAttachment) {
		// Two attachments match only when both are local or both remote, and either both have an
		// equal defined dataUri or both have an equal defined id. For example, two local files
		// with different URIs but the same localId count as duplicates.
		Predicate<Attachment> sameAsNew = (a) -> (a.isLocalFile == newAttachment.isLocalFile && (
				(a.dataUri.isDefined() && a.dataUri.equals(newAttachment.dataUri)) ||
				 (a.id.isDefined() && a.id.equals(newAttachment.id))));
		// On a duplicate, nothing happens: no preview is added, no scroll runs and no listener is
		// called.
		boolean alreadyAdded = !Sequences.sequence(attachmentList).find(sameAsNew).isEmpty();
		if (!alreadyAdded) {
			attachmentList.add(newAttachment);
			addPreview(newAttachment);
			updatePreviewMargins();
			// 새 항목이 보이도록 끝까지 스크롤
			previewPanel.postDelayed(() -> previewPanel.fullScroll(View.FOCUS_RIGHT), 200);
			if (onDataChangeListener != null) {
				onDataChangeListener.onDataChanged();
			}
		}
	}

	public void setOnDataChangeListener(OnDataChangeListener l) {
		onDataChangeListener = l;
	}

	/**
	 * Returns false and does nothing when dataUri is none, e.g. a remote attachment whose JSON had
	 * neither url nor URL. True means opening was attempted, not that it worked, because a missing
	 * viewer activity is caught and only logged.
	 */
	public boolean openAttachment(Attachment a) {
		boolean result = false;
		if (a.dataUri.isDefined()) {
			if (a.isLocalFile) {
				startActivityForViewing(a);
			} else {
				RemoteFileViewer.tryViewRemoteFile(AppActivity.instance, a.dataUri.get().toString(), a.filename);
			}
			result = true;
		}
		return result;
	}

	private void addPreview(final Attachment attachment) {
		Resources r = context.getResources();
		// Appended at the end of the container, while add has already appended the attachment to
		// the list, which keeps the two indices aligned.
		AttachmentView preview = (AttachmentView)layoutInflater.inflate(R.layout.post_attachment_view, previewContainer, false);
		previewContainer.addView(preview);

		// 미리보기 타입에 따른 처리: 아이콘과 실제 미리보기 중 하나만 보인다.
		final boolean IS_ICON = (attachment.thumbnailType == Attachment.ThumbnailType.ICON);
		preview.iconContainer.setVisibility((IS_ICON) ? View.VISIBLE : View.INVISIBLE);
		preview.preview.setVisibility((!IS_ICON) ? View.VISIBLE : View.INVISIBLE);

		ImageView thumbnailView = (IS_ICON) ? preview.iconView : preview.preview;
		if (IS_ICON) {
			preview.iconTextView.setText(attachment.filename);
		}

		// 미리보기 이미지 설정
		int thumbSize = (int)r.getDimension(R.dimen.postAttachmentViewHeight);
		// The thumbnail is resized to a square the height of the panel and center-cropped.
		picasso.load(attachment.thumbnailUri)
			   .resize(thumbSize, thumbSize)
			   .centerCrop()
			   .noFade()
			   .into(thumbnailView);

		// 첨부 파일 삭제 핸들러
		preview.removeButton.setOnClickListener((v) -> remove(attachment));
		// 첨부 파일 뷰어 핸들러
		preview.setOnClickListener((v) -> openAttachment(attachment));
		// Returns true, consuming the long press, only when a listener is set: map runs it and
		// yields some(none). With no listener, map yields none and the press is not consumed.
		preview.setOnLongClickListener((v) -> attachment.onClickListener.map((listener) -> {
			listener.onClick(v);
			return Option.none();
		}).isDefined());

		// 첨부 파일 패널이 안 보인다면 보인다
		if (!attachmentList.isEmpty()) { setPanelVisibility(true); }
	}

	private void startActivityForViewing(Attachment a) {
		try {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String ext = FilenameUtils.getExtension(a.filename);
			// The MIME type is looked up from the filename's extension; for an unknown extension
			// the lookup gives null and the intent carries no type.
			viewIntent.setDataAndType(a.dataUri.get(), mime.getMimeTypeFromExtension(ext));
			context.startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void remove(Attachment a) {
		// The same position is removed from both the list and the container, because their indices
		// match.
		int attachmentPos = attachmentList.indexOf(a);
		if (attachmentPos >= 0) {
			attachmentList.remove(attachmentPos);
			previewContainer.removeViewAt(attachmentPos);
		}
		// This step and the listener calls below run even when the attachment was not found.
		updatePreviewMargins();
		// 마지막 파일을 삭제했으면 패널을 숨긴다
		if (attachmentList.isEmpty()) { setPanelVisibility(false); }
		if (onDataChangeListener != null) {
			onDataChangeListener.onDataChanged();
			onDataChangeListener.onRemoved(a);
		}
	}

	public void togglePanelVisibility() {
		// Shows the panel only when it is GONE and the list is not empty; in every other case it
		// hides the panel.
		setPanelVisibility((previewPanel.getVisibility() == View.GONE)  && !attachmentList.isEmpty());
	}

	public void setOnPanelVisibilityListener(OnPanelVisibilityListener l) {
		onPanelVisibilityListener = l;
	}

	/**
	 * Showing makes the panel VISIBLE first, then slides translationY from the panel height to 0.
	 * Hiding slides it from 0 to the height and sets GONE only when the animation ends. The
	 * listener is told at once, before the animation finishes.
	 */
	private void setPanelVisibility(boolean visible) {
		AnimatorSet set = new AnimatorSet();
		set.setDuration(300);
		if (visible) {
			previewPanel.setVisibility(View.VISIBLE);
			set.playTogether(
				Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(previewPanel, "translationY", new float[] { previewPanel.getHeight(), 0 }))
			);
		} else {
			set.playTogether(
				Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(previewPanel, "translationY", new float[] { 0, previewPanel.getHeight() }))
			);
			set.addListener(new Animator.AnimatorListener() {
								@Override public void onAnimationStart(Animator animation) { }
								@Override public void onAnimationEnd(Animator animation) { previewPanel.setVisibility(View.GONE); }
								@Override public void onAnimationCancel(Animator animation) { }
								@Override public void onAnimationRepeat(Animator animation) { }
			});
		}
		set.start();
		if (onPanelVisibilityListener != null) {
			onPanelVisibilityListener.onPanelVisibilityChanged(visible);
		}
	}

	/**
	 * Only the first preview has no left margin; each later one gets 20dp, e.g. 40px at density
	 * 2.0.
	 */
	private void updatePreviewMargins() {
		for (int i = 0; i < attachmentList.size(); i++) {
			View preview = previewContainer.getChildAt(i);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)preview.getLayoutParams();
			params.setMargins(
					(i == 0) ? 0 : (int)(20 * context.getResources().getDisplayMetrics().density),
					0, 0, 0
			);
		}
	}
}
