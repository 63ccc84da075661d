/*
 * A clickable text span tied to one Attachment that passes each click, together with itself, to a
 * listener given at construction. cloneStyle meets the CloneableStyle contract by building a new
 * span that shares the same attachment and listener.
 */
package com.midavel.android.posting_form;

import android.text.style.ClickableSpan;
import android.view.View;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UploadFileStyle extends ClickableSpan implements CloneableStyle {
   private final UploadFileStyle.OnClickListener onClickListener;
   public final Attachment attachment;

   public UploadFileStyle(Attachment attachment, UploadFileStyle.OnClickListener onClickListener) {
      this.attachment = attachment;
      this.onClickListener = onClickListener;
   }

   @Override
   public void onClick(View widget) {
      this.onClickListener.onClick(widget, this);
   }

   @Override
   public UploadFileStyle cloneStyle() {
      return new UploadFileStyle(this.attachment, this.onClickListener);
   }

   @Override
   public boolean equals(Object object) {
      // Equality looks only at the attachment and ignores the listener, so two spans for the same
      // attachment compare equal.
      return object instanceof UploadFileStyle && this.attachment.equals(((UploadFileStyle)object).attachment);
   }

   @Override
   public int hashCode() {
      // Mixes the class's hash with the attachment's, so spans over equal attachments hash alike.
      return (new HashCodeBuilder())
         .appendSuper(this.getClass().hashCode())
         .append(this.attachment)
         .toHashCode();
   }

   public interface OnClickListener {
      void onClick(View widget, UploadFileStyle style);
   }
}
