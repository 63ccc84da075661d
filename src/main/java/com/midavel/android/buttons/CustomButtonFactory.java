package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Класс создаёт стандартные нативные кнопки действия
 */
public class CustomButtonFactory {
	private final Context context;

	public CustomButtonFactory(Context context) {
		this.context = context;
	}

	/**
	 * @param buttonSettings объект настроек конкретной кнопки для создания кастомной кнопки
	 * @return возвращает готовую кнопку
	 */
	public ActionBarButton getButtonFromSettings(ButtonSetting buttonSettings) {
		// Широкий формат - текстовая кнопка, иначе иконочная
		if (buttonSettings.format == ButtonSetting.Format.WIDE) {
			// WIDE gives a TextButton. Every other format gives an IconButton.
			return new TextButton(context, buttonSettings);
		}
		return new IconButton(context, buttonSettings);
	}

	/**
	 * Возвращает View из кнопки в слайдящей панели
	 *
	 * @param buttonSettings объект настроек конкретной кнопки
	 * @return View (кнопка) с объёмом контента
	 */
	public View getSlidingPanelButton(ButtonSetting buttonSettings) {
		View button;
		// Если у кнопки есть текст, значит она будет текстовая, иначе иконочная
		if (buttonSettings.text != null && !buttonSettings.text.isEmpty()) {
			// Text takes priority. A button with both text and an icon becomes a text button with
			// the icon on its left.
			button = createSlidingPanelTextButton(buttonSettings);
		} else {
			button = createSlidingPanelIconButton(buttonSettings);
		}
		return button;
	}

	private View createSlidingPanelIconButton(ButtonSetting buttonSettings) {
		ImageButton iconButton = new ImageButton(context);
		// LayoutParam содержит размеры и настройки для расположения кнопки
		ViewGroup.LayoutParams buttonLayoutParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		Bitmap buttonIcon = buttonSettings.icon;
		iconButton.setLayoutParams(buttonLayoutParam);
		// A non-clickable view does not consume touches, so they pass on to its parent.
		iconButton.setClickable(false); // Кнопку нельзя нажать
		iconButton.setAdjustViewBounds(true);
		iconButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// A null icon leaves the button empty.
		iconButton.setImageBitmap(buttonIcon);
		return iconButton;
	}

	private View createSlidingPanelTextButton(ButtonSetting buttonSettings) {
		// Создаём кнопку
		Button onScreenTextButton = new Button(context);
		// LayoutParam содержит размеры и настройки для расположения кнопки
		ViewGroup.LayoutParams buttonLayoutParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		// Созданные настройки buttonLayoutParam присваиваются кнопке
		onScreenTextButton.setLayoutParams(buttonLayoutParam);
		// View and TextView keep separate minimum widths. Both are cleared, along with the
		// padding, so the button is as wide as its text.
		onScreenTextButton.setMinWidth(0);
		onScreenTextButton.setMinimumWidth(0);
		onScreenTextButton.setClickable(false);
		onScreenTextButton.setAllCaps(false);
		onScreenTextButton.setPadding(0, 0, 0, 0);
		onScreenTextButton.setText(buttonSettings.text);
		// Установка размера шрифта для кнопки
		int textSize = context.getResources()
				.getInteger(R.integer.slidingpanel_button_textsize);
		onScreenTextButton.setTextSize(textSize);
		// Установка шрифта кнопки
		onScreenTextButton.setTypeface(Typeface.DEFAULT);
		// Установка цвета шрифта кнопки
		onScreenTextButton.setTextColor(((SliderContext) context).getAppConfig().slidingPanel.textColor);
		onScreenTextButton.setSingleLine(true);
		onScreenTextButton.setEllipsize(TextUtils.TruncateAt.END);

		/* Вставка картинок на кнопку */
		Bitmap buttonIcon = buttonSettings.icon;
		// Базовый размер иконки
		int scaleFactor = context.getResources()
				.getInteger(R.integer.slidingpanel_icon_scalefactor);
		// Отступ между иконкой и текстом кнопке
		int drawablePadding = context.getResources()
				.getInteger(R.integer.slidingpanel_drawable_padding);
		// Если задан URL, то приоритетнее вставить картинку, которая находится по URL
		// В ином случае вставляется иконка из настроек
		if (buttonSettings.imageUrl != null && !buttonSettings.imageUrl.isEmpty()) {
			// The remote image wins over the settings icon. If the download fails, onBitmapFailed
			// does nothing and the settings icon is not used as a fallback.
			Target target = new IconButtonsTarget(onScreenTextButton, scaleFactor, drawablePadding);
			onScreenTextButton.setTag(target); // Присвоение target-а кнопке(для защиты от сборки мусора)
			((SliderContext) context)
					.getPicasso()
					.load(UrlRecognizer.getFinalURL(buttonSettings.imageUrl))
					.into(target);
		} else {
			// Вставка иконки из настроек для текстовой кнопки
			if (buttonIcon != null) {
				Drawable resizedDrawable =
						getScaledDrawableForTextButton(buttonIcon, scaleFactor);
				insertIconIntoTextButton(onScreenTextButton, resizedDrawable, drawablePadding);
			}
		}
		return onScreenTextButton;
	}

	/**
	 * Вставляет иконку слева от текста кнопки
	 *
	 * @param button          кнопка с текстом, куда будет вставлена иконка
	 * @param iconDrawable    иконка уже преобразованная в Drawable, которая будет вставлена
	 * @param drawablePadding отступ(margin) между текстом кнопки и иконкой
	 */
	private void insertIconIntoTextButton(Button button,
	                                      Drawable iconDrawable,
	                                      int drawablePadding) {
		// Вставка иконки(Drawable) на кнопку
		button.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
		// drawablePadding is applied as raw pixels.
		button.setCompoundDrawablePadding(drawablePadding);
	}

	/**
	 * Возвращает Drawable иконки для TextButton, которая будет масштабирована в зависимости от
	 * пропорций иконки и установленного размера иконки.
	 *
	 * @param icon        исходная иконка
	 * @param scaleFactor базовый размер иконки
	 * @return Drawable иконки для TextButton, которая будет масштабирована в зависимости от
	 * пропорций иконки и установленного размера иконки
	 */
	private Drawable getScaledDrawableForTextButton(Bitmap icon,
	                                                int scaleFactor) {
		Drawable resizedIconDrawable; // Масштабированная иконка в виде объекта Drawable
		// Получение пропорционального уплотнения
		float scale = ((SliderContext) context)
				.displayInfo
				.getScaleFactor();
		// Ширина и высота иконки
		int iconWidth = icon.getWidth();
		int iconHeight = icon.getHeight();
		// The shorter side becomes scaleFactor × scale pixels and the longer side keeps the aspect
		// ratio. With scaleFactor 20, scale 2 and a 60×30 bitmap, the result is 80×40. The int
		// casts truncate: 20 × 1.5 × 1.33 = 39.9 gives 39.
		if (iconWidth > iconHeight) {
			// Растягиваем по ширине
			resizedIconDrawable = new BitmapDrawable(context.getResources(),
					Bitmap.createScaledBitmap(
							icon,
							(int) (scaleFactor * scale * ((float) iconWidth / iconHeight)),
							(int) (scaleFactor * scale),
							false));
		} else if (iconWidth < iconHeight) {
			// Растягиваем по высоте
			resizedIconDrawable = new BitmapDrawable(context.getResources(),
					Bitmap.createScaledBitmap(
							icon,
							(int) (scaleFactor * scale),
							(int) (scaleFactor * scale * ((float) iconHeight / iconWidth)),
							false));
		} else {
			// Квадрат
			resizedIconDrawable = new BitmapDrawable(context.getResources(),
					Bitmap.createScaledBitmap(
							icon,
							(int) (scaleFactor * scale),
							(int) (scaleFactor * scale),
							false));
		}
		return resizedIconDrawable;
	}

	/**
	 * Target для загрузки иконки с помощью Picasso
	 * в текстовую кнопку.
	 */
	private class IconButtonsTarget implements com.squareup.picasso.Target {
		/**
		 * The target is a non-static inner class so it can use the factory's scaling and insertion
		 * helpers. It holds the button, and the button holds it via its tag, so both live as long
		 * as the button.
		 */
		private final Button button;
		private final int scaleFactor;
		private final int drawablePadding;

		public IconButtonsTarget(Button button, int scaleFactor, int drawablePadding) {
			this.button = button;
			this.scaleFactor = scaleFactor;
			this.drawablePadding = drawablePadding;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
			// Picasso delivers this on the main thread. The new icon replaces any left compound
			// drawable the button already had.
			if (bitmap != null) {
				// Получение иконки в виде объекта Drawable
				Drawable resizedDrawable = getScaledDrawableForTextButton(
						bitmap,
						scaleFactor
				);
				insertIconIntoTextButton(button, resizedDrawable, drawablePadding);
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}
}
