/*
 * Holds one recipient read from a JSON object, with a required id and name and four optional
 * bubble colours. It also keeps the category and the source JSON it was built from and returns
 * both to callers.
 */
package com.midavel.android.posting_form;

import com.midavel.android.Utils;
import com.midavel.android.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

class Recipient {
   public final String id;
   public final String name;
   public final Option<Integer> bubbleTextColor;
   public final Option<Integer> bubbleBackgroundColor;
   public final Option<Integer> bubbleSelectedTextColor;
   public final Option<Integer> bubbleSelectedBackgroundColor;
   private final String category;
   private final JSONObject originalJson;

   public Recipient(String category, JSONObject json) {
      this.category = category;
      this.originalJson = json;
      // id and name may come in lower- or upper-case keys
      this.id = JsonUtils.optString(json, "id").orElse(() -> {
         return JsonUtils.optString(json, "ID");
      }).getOrThrow(new IllegalArgumentException("recipient has no id"));
      // Name follows the same fallback and failure rule as id; for example {"ID":"7","NAME":"x"}
      // gives id 7 and name x.
      this.name = JsonUtils.optString(json, "name").orElse(() -> {
         return JsonUtils.optString(json, "NAME");
      }).getOrThrow(new IllegalArgumentException("recipient has no name"));
      // Each colour is empty when its key is missing or when Utils.parseColor returns an empty
      // Option for the text, and in neither case does construction stop.
      this.bubbleTextColor = JsonUtils.optString(json, "bubble_text_color").flatMap((value) -> {
         return Utils.parseColor(value);
      });
      this.bubbleBackgroundColor = JsonUtils.optString(json, "bubble_background_color").flatMap((value) -> {
         return Utils.parseColor(value);
      });
      this.bubbleSelectedTextColor = JsonUtils.optString(json, "bubble_selected_text_color").flatMap((value) -> {
         return Utils.parseColor(value);
      });
      this.bubbleSelectedBackgroundColor = JsonUtils.optString(json, "bubble_selected_background_color").flatMap((value) -> {
         return Utils.parseColor(value);
      });
   }

   public String category() {
      return this.category;
   }

   public JSONObject originalJson() {
      return this.originalJson;
   }
}
