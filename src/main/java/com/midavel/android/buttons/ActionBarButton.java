package com.midavel.android.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.context.SliderContext;
import com.midavel.android.utils.AndroidCompatibility;

/**
 * Subclasses supply the container layout, the content view and the pressed/normal background. The
 * content and the badge exist only after the block posted by the constructor has run.
 */
public abstract class ActionBarButton extends FrameLayout {
	/**
	 * Используется для доступа к настройкам кнопки
	 */
	public ButtonSetting settings;
	public Badge badge;

	/**
	 * Метод задаёт параметры контейнера кнопки.
	 */
	public abstract void initContainer();

	/**
	 * Метод создаёт View компонента кнопки, например, IconButton
	 * создаёт ImageButton, который является одним из компонент кнопки.
	 *
	 * @return View для размещения на кнопке.
	 */
	public abstract View createContent();

	/**
	 * Метод создаёт фон для кнопки в нормальном и нажатом состоянии
	 *
	 * @param buttonPaint - специальный объект разметки
	 * @return фон в нормальном и нажатом состоянии
	 */
	public abstract Drawable createButtonBackground(Paint buttonPaint);

	public ActionBarButton(Context context, ButtonSetting settings) {
		super(context);
		this.settings = settings;
		// This runs from the superclass constructor, so a subclass override executes before the
		// subclass's own fields and constructor body are set up.
		initContainer(); // Инициализация контейнера кнопки

		// Отложенное создание контента и счётчика в UI-потоке
		Utils.UI_HANDLER.post(() -> {
			// Posting defers createContent until the subclass constructor has finished. Content is
			// added before the badge so the badge draws on top of it.
			addView(createContent()); // Вставка контента(View) в кнопку
			// Создаём счётчик уведомлений
			badge = new Badge(context);
			badge.setVisibility(View.INVISIBLE);
			// The badge stays hidden unless its code has a stored value of at least 1 in
			// BadgeList.
			if (settings.badgeCode != null && !settings.badgeCode.isEmpty()) {
				setBadgeCounter(BadgeList.getBadgeValue(settings.badgeCode));
			}
			addView(badge); // Вставка счётчика в кнопку
		});
	}

	/**
	 * Возвращает текстовую кнопку.
	 * Текст на кнопке будет помещён по центру.
	 *
	 * @param setting - объект ButtonSetting используемый для получения текста текстовой кнопки
	 * @return TextView с текстом из setting параметра
	 */
	public TextView getTextButton(ButtonSetting setting) {
		TextView textButton = new TextView(getContext());
		// LayoutParams задаёт размеры текста в контейнере
		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
		textButton.setLayoutParams(layoutParams);
		textButton.setGravity(Gravity.CENTER); // Текст на кнопке помещается по центру
		// Padding is in raw pixels, not dp. The integer text size from resources is applied as sp.
		textButton.setPadding(20, 0, 20, 0);
		// View and TextView keep separate minimum widths. Both are cleared so short labels are not
		// widened.
		textButton.setMinimumWidth(0);
		textButton.setMinWidth(0);
		textButton.setAllCaps(false);
		textButton.setSingleLine(true);
		textButton.setEllipsize(TextUtils.TruncateAt.END);
		int textSize = getContext().getResources()
				.getInteger(R.integer.actionbar_textbutton_textsize);
		textButton.setTextSize(textSize);
		textButton.setTypeface(Typeface.DEFAULT);
		textButton.setText(setting.text);
		return textButton;
	}

	/**
	 * Возвращает Drawable с фоном в виде растянутого по ширине
	 * и высоте текста кастомной картинки
	 *
	 * @param buttonPaint основной специальный объект разметки
	 * @return фон для кнопки
	 */
	public Drawable getBackgroundForTextButton(Paint buttonPaint) {
		// Создаём rect для TextButton
		Rect textButtonRect = new Rect();
		// Берём текст и получаем размеры его границ
		buttonPaint.getTextBounds(
				settings.text,
				0,
				settings.text.length(),
				textButtonRect);
		// Text Bounds
		int width = textButtonRect.width(); // текст box
		int height = textButtonRect.height();
		// Получаем текущую-кастомную картинку для кнопки
		Bitmap originalBitmap = ((SliderContext) getContext())
				.getAppConfig()
				.buttons
				.mainBackgroundImage;
		// The image is stretched to the text bounds, so text must be non-empty, because
		// createScaledBitmap rejects a zero width or height. mainBackgroundImage must also be
		// non-null here.
		Drawable specialButtonBackground = new BitmapDrawable(getContext()
				.getResources(), Bitmap.createScaledBitmap(originalBitmap, width, height, false));

		/* Создаём новый бекграунд с отдельными стейтами(кастомными-обычными)  */
		StateListDrawable newButtonAndroidBackground = new StateListDrawable();
		/* Задаём стейт(Pressed) кнопке с бекграундом с серым цветом */
		// Создание нового серого пакета пикселей(битмапа)
		Bitmap grayBitmap = Bitmap.createBitmap(
				((BitmapDrawable) specialButtonBackground).getBitmap().getWidth(),
				((BitmapDrawable) specialButtonBackground).getBitmap().getHeight(),
				((BitmapDrawable) specialButtonBackground).getBitmap().getConfig());
		Canvas canvas = new Canvas(grayBitmap); // Canvas в который заносится новый бекграунд
		Paint grayPaint = new Paint(); // Инициализация нового цвета
		// Вставка на Canvas бекграунда с фильтром
		ColorFilter cf = new LightingColorFilter(0xFF888888, 0x00000001);
		// The multiplier 0x88 scales each colour channel to about 53%, and the add term raises
		// blue by 1. A white pixel becomes 136, 136, 137. Alpha is left unchanged.
		grayPaint.setColorFilter(cf); //Применение фильтра
		canvas.drawBitmap(
				((BitmapDrawable) specialButtonBackground).getBitmap(),
				0f, 0f, grayPaint);
		// Добавления стейта с фоном(Grey) на кнопку
		newButtonAndroidBackground.addState(
				new int[]{android.R.attr.state_pressed},
				new BitmapDrawable(getContext().getResources(), grayBitmap));
		// Добавления обычного стейта с бекграундом
		newButtonAndroidBackground.addState(
				new int[]{},
				new BitmapDrawable(getContext().getResources(),
						((BitmapDrawable) specialButtonBackground).getBitmap()));
		// The pressed state is added before the empty state set, which matches every state.
		// StateListDrawable takes the first match, so reversing the order would hide the pressed
		// look.
		return newButtonAndroidBackground;
	}

	/**
	 * Устанавливает бекграунд для кнопки
	 *
	 * @param buttonBackground бекграунд, который будет заполнять кнопку
	 */
	public void setButtonBackground(Drawable buttonBackground) {
		AndroidCompatibility.setViewBackground(this, buttonBackground);
	}

	/**
	 * Устанавливает счётчик уведомлений
	 *
	 * @param count количество уведомлений, которые будут отображаться
	 *              на счётчики. При значении равном 0 или меньше,
	 *              счётчик не будет отображаться.
	 */
	public void setBadgeCounter(int count) {
		// The badge field is assigned only inside the constructor's posted block, so this must not
		// run before that block. Counts below 1 hide the badge.
		if (count >= 1) {
			// Получаем параметры счётчика и назначаем отступ (отступ добавляется в зависимости от числа)
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) badge.getLayoutParams();
			Resources r = getContext().getResources();
			// Density is truncated to an int: 1.5 becomes 1 and 2.75 becomes 2, so the margins
			// below are whole multiples of it.
			int displayScale = (int) r.getDisplayMetrics().density;
			String countLabel;
			// The right margin shrinks as the label widens: 8 units for one digit, 4 for 10 to 50,
			// none for "50+", which is shown for any count above 50.
			if (count < 10) {
				layoutParams.rightMargin = displayScale * 8;
				countLabel = String.valueOf(count);
			} else if (count >= 10 && count <= 50) {
				layoutParams.rightMargin = displayScale * 4;
				countLabel = String.valueOf(count);
			} else if (count > 50) {
				layoutParams.rightMargin = 0;
				countLabel = "50+";
			} else {
				countLabel = String.valueOf(count);
			}
			// Применяем параметры
			badge.setLayoutParams(layoutParams);
			badge.setText(String.format("%s", countLabel)); // Устанавливает текст
			badge.setVisibility(View.VISIBLE); // Счётчик становится видимым
		} else {
			// Если значение равно 0 или меньше
			badge.setVisibility(View.INVISIBLE);
		}
	}
}
