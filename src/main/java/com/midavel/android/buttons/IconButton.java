/*
 * Square action-bar icon button. The ActionBarButton constructor calls initContainer at once and
 * posts createContent to the UI handler. createContent builds the ImageButton from settings.icon
 * and also sets this container's pressed and normal background through createButtonBackground.
 * That background uses the configured main background image when one exists, otherwise a pressed
 * color over transparent.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.utils.AndroidCompatibility;

public class IconButton extends ActionBarButton {

	public IconButton(Context context, ButtonSetting settings) {
		super(context, settings);
	}

	/**
	 * The container fills its parent in both dimensions, while the icon inside is centered by its
	 * own layout gravity.
	 */
	@Override
	public void initContainer() {
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT)
		);
	}

	@Override
	public View createContent() {
		ImageButton button;
		// IconButton
		button = new ImageButton(getContext());
		// Pixel size is the resource size times the display scale factor, truncated; for example,
		// a size of 40 and a scale of 1.5 give a 60 px square.
		float scale = ((SliderContext) getContext()).displayInfo.getScaleFactor();
		int sizeSquare = getContext().getResources()
				.getInteger(R.integer.actionbar_iconbutton_sizesquare);
		// Вычисление размера кнопки в пикселях с учётом плотности экрана
		FrameLayout.LayoutParams iconButtonsLayoutParams =
				new FrameLayout.LayoutParams((int) (sizeSquare * scale), (int) (sizeSquare * scale));
		iconButtonsLayoutParams.gravity = Gravity.CENTER;
		button.setLayoutParams(iconButtonsLayoutParams);
		// A non-clickable child leaves touches to the container, whose pressed state drives the
		// background built below.
		button.setClickable(false);
		button.setAdjustViewBounds(true);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setImageBitmap(settings.icon);
		// Назначение отступа кнопки
		int padding = getContext().getResources()
				.getInteger(R.integer.actionbar_iconbutton_padding);
		button.setPadding(
				(int) (padding * scale), (int) (padding * scale),
				(int) (padding * scale), (int) (padding * scale)
		);
		// Убираем стандартный фон кнопки
		AndroidCompatibility.setViewBackground(button, null);
		// Paint не нужен для IconButton
		Paint emptyButtonPaint = null;
		// The background goes on this container, not on the ImageButton; the null paint is fine
		// because this override never reads it.
		setButtonBackground(createButtonBackground(emptyButtonPaint));
		return button;
	}

	@Override
	public Drawable createButtonBackground(Paint buttonPaint) {
		// Получаем текущий-кастомный бекграунд
		Bitmap originalBitmap = ((SliderContext) getContext())
				.getAppConfig()
				.buttons
				.mainBackgroundImage;
		StateListDrawable customBackground = new StateListDrawable();
		// With an image, the pressed state is a darkened copy: the filter multiplies each color
		// channel by 0x88/255 and adds 1 to blue, so a channel of 255 becomes 136 (blue becomes
		// 137).
		if (originalBitmap != null) {
			// Создание нового серого пакета пикселей(битмапа)
			Bitmap grayBitmap = Bitmap.createBitmap(
					originalBitmap.getWidth(), // Ширина
					originalBitmap.getHeight(), // Высота
					originalBitmap.getConfig());
			Canvas canvas = new Canvas(grayBitmap); // Canvas в который заносится новый бекграунд
			Paint grayPaint = new Paint(); // Инициализация нового цвета
			// Вставка на Canvas бекграунда с фильтром
			ColorFilter colorFilter = new LightingColorFilter(
					0xFF888888, // Множитель
					0x00000001); // Добавка
			grayPaint.setColorFilter(colorFilter); //Применение фильтра
			canvas.drawBitmap(originalBitmap, 0f, 0f, grayPaint);
			// Добавления стейта с серым фоном на кнопку
			customBackground.addState(
					new int[]{android.R.attr.state_pressed},
					new BitmapDrawable(getContext().getResources(), grayBitmap));
			// Добавления обычного стейта с бекграундом
			customBackground.addState(
					new int[]{},
					new BitmapDrawable(getContext().getResources(), originalBitmap));
		} else {
			// The pressed state is added before the empty state set because a StateListDrawable
			// uses the first match, and an empty set matches every state; in the reverse order the
			// pressed look would never show.
			customBackground.addState(
					new int[]{android.R.attr.state_pressed},
					new ColorDrawable(getContext()
							.getResources()
							.getColor(R.color.actionbar_iconbutton_background_pressed)));
			// Обычный стейт с нулевым цветом
			customBackground.addState(
					new int[]{},
					new ColorDrawable(Color.TRANSPARENT));
		}
		// Both branches produce one pressed state and one default state.
		return customBackground;
	}
}
