package com.midavel.android.posting_form.richedit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.midavel.android.R;
import com.midavel.android.events.Herald;
import com.midavel.android.posting_form.bbcode.BBParser;
import com.midavel.android.posting_form.bbcode.BBTag;
import com.midavel.android.posting_form.bbcode.BBTagSpanFactory;
import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.styles.BoldStyle;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.ItalicStyle;
import com.midavel.android.posting_form.richedit.styles.StrikethroughStyle;
import com.midavel.android.posting_form.richedit.styles.UnderlineStyle;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.numbers.Numbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
import static com.googlecode.totallylazy.Functions.function;
import static com.googlecode.totallylazy.Sequences.sequence;

/**
 * An extended EditText which can operate on rich texts and the BBCode markup. Uses Android's Spans to store
 * attributes of the document. Supports conversion from BBCode to spans and back.
 *
 * Uses custom text styling.
 */
public class RichEditText extends EditText {
	public final Herald events = new Herald();
	private final Map<BBTagSpec, BBTagSpanFactory> spanFactories = new HashMap<>();
	private final Map<BBTagSpec, Callable1<BBTag, String>> nonPairTagConvertors = new HashMap<>();
	private final Map<Class, BBTagSpec> specsByStyleClass = new HashMap<>();
	private final Map<Class, StyleToBBTagConverter> spanToBbtagConvertors = new HashMap<>();
	private final BBParser bbParser = new BBParser();

	public RichEditText(Context context) {
		super(context);
		init();
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RichEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * A style class maps to exactly one spec. Registering the same class or spec again replaces
	 * the earlier converters. Specs must be registered before converting in either direction.
	 */
	public <Style extends CloneableStyle> void registerBBTag(
			BBTagSpec spec,
			BBTagSpanFactory spanFactory,
			Option<Callable1<BBTag, String>> nonPairTagConverter,
			Class<Style> spanClass,
			StyleToBBTagConverter<Style> spanToBBCodeConverter
	) {
		bbParser.addSpec(spec);
		spanFactories.put(spec, spanFactory);

		if (nonPairTagConverter.isDefined()) {
			nonPairTagConvertors.put(spec, nonPairTagConverter.get());
		}

		specsByStyleClass.put(spanClass, spec);
		spanToBbtagConvertors.put(spanClass, spanToBBCodeConverter);
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable changedText) {
				// Runs after every edit, so styles typed or pasted inside a range that disables
				// inner tags are removed at once.
				stripSpansWhereDisallowed(changedText);
			}
		});

		setMovementMethod(MovementMethodForClickableSpans.getInstance());

		stylePrototypeByMenuItemId.put(R.id.actionBold, new BoldStyle());
		stylePrototypeByMenuItemId.put(R.id.actionItalic, new ItalicStyle());
		stylePrototypeByMenuItemId.put(R.id.actionUnderline, new UnderlineStyle());
		stylePrototypeByMenuItemId.put(R.id.actionStrikethrough, new StrikethroughStyle());

		// Specifies the context menu
		ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

			// Called when the action mode is created; startActionMode() was called
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate a menu resource providing context menu items
				MenuInflater menuInflater = new MenuInflater(getContext());
				menuInflater.inflate(R.menu.rich_edit_actions, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, final Menu menu) {
				// Don't know why this works, but nevermind
				skipNextOnWindowFocusChanged = true; // Don't blur my f*cking text view!

				// Here we update our custom menu items state (which are checked or unchecked).
				updateStyleMenuItems(menu);

				// We update on each selection change, since our menu items state depends on it.
				events.subscribe(this, SelectionChange.class, __ -> updateStyleMenuItems(menu));

				return true;
			}

			// Called when user selects a contextual menu item
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean clickHandled = false;

				// Item ids with no style get an empty collection, so the method returns false and
				// the system handles the item itself.
				for (CloneableStyle stylePrototype : stylePrototypeByMenuItemId.get(item.getItemId())) {
					if (stylePrototype != null) {
						toggleStyle(stylePrototype);
						clickHandled = true;
					}
				}

				return clickHandled;
			}

			// Called when the user exits the action mode
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				events.unsubscribe(this);
			}
		};

		setCustomSelectionActionModeCallback(actionModeCallback);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);

		// The superclass constructor can call this before the field initializers of this class
		// have run, so events may still be null here; the check keeps that early call from
		// failing.
		if (events != null) {
			events.post(new SelectionChange(selStart, selEnd));
		}
	}

	boolean skipNextOnWindowFocusChanged = false;

	@SuppressWarnings("MissingSuperCall") // We decide what super to call and what not to
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Hack. Don't know why this works.
		if (!skipNextOnWindowFocusChanged) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
		skipNextOnWindowFocusChanged = false;
	}

	//region options menu

	public static class SelectionChange {
		public final int start;
		public final int end;

		public SelectionChange(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	final Multimap<Integer, CloneableStyle> stylePrototypeByMenuItemId = HashMultimap.create();


	final void updateStyleMenuItems(Menu menu) {
		for (int itemIndex = 0; itemIndex < menu.size(); itemIndex++) {
			MenuItem item = menu.getItem(itemIndex);
			for (CloneableStyle stylePrototype : stylePrototypeByMenuItemId.get(item.getItemId())) {
				if (stylePrototype != null) {
					CloneableStyle[] stylesOnSelection = getText().getSpans(
							getSelectionStart(),
							getSelectionEnd(),
							stylePrototype.getClass()
					);

					// An item is checked when any span of its style overlaps the selection, even
					// if only in part.
					item.setChecked(stylesOnSelection.length > 0);
				}
			}
		}
	}


	final void toggleStyle(CloneableStyle stylePrototype) {
		toggleStyle(stylePrototype, getText(), getSelectionRange());
	}


	//endregion


	//region rich text styling

	/**
	 * Defines the way the style is applied to a range that already contains parts with the same style.
	 *
	 * Existing spans of the style are merged with the range into one span covering all of them. With TOGGLE,
	 * if every character of the range is already styled, the style is removed from the range instead and only
	 * the parts of the merged span outside of it keep the style. SET never removes the style.
	 */
	public enum StyleApplyMethod {
		SET,
		TOGGLE
	}

	public void toggleStyle(CloneableStyle stylePrototype, Spannable text, TextRange range) {
		applyStyle(stylePrototype, text, range, StyleApplyMethod.TOGGLE);
	}


	public void applyStyle(CloneableStyle stylePrototype, Spannable text, TextRange range, StyleApplyMethod styleApplyMethod) {
		CloneableStyle[] existingSpans = text.getSpans(range.start, range.end, stylePrototype.getClass());

		if (existingSpans.length > 0) {
			// If there are spans at least partially overlapping our required range...

			Collection<TextRange> existingRanges = sequence(existingSpans)
					.map(span -> new TextRange(text.getSpanStart(span), text.getSpanEnd(span)))
					.toList();

			// An empty selection gives an empty array, and folding it from true yields true, so
			// with TOGGLE an empty range counts as fully styled.
			Boolean[] characterIsStyled = new Boolean[range.length()];
			Arrays.fill(characterIsStyled, false);

			for (TextRange existingRange : existingRanges) {
				for (int charIndex = range.start; charIndex < range.end; charIndex++) {
					if (existingRange.contains(charIndex)) {
						characterIsStyled[charIndex - range.start] = true;
					}
				}
			}

			// The old spans are removed before the merged result is attached, so the same style is
			// never left on a character twice.
			for (CloneableStyle existingSpan : existingSpans) {
				text.removeSpan(existingSpan);
			}

			boolean allCharactersAreStyled = sequence(characterIsStyled).fold(true, Functions.and);
			// The existing spans are merged into one range covering them and the requested range.
			// For example, bold on [2,5) and [8,10) with the range [4,9) leaves characters 5 to 7
			// unstyled, so the result is one bold span on [2,10). With bold on [0,10), toggling
			// [3,6) finds every character styled, so only [0,3) and [6,10) stay bold.
			TextRange allIncludingRange = sequence(existingRanges).fold(range, TextRange::span);

			boolean toggleStyle;
			if (allCharactersAreStyled && styleApplyMethod == StyleApplyMethod.TOGGLE) {
				toggleStyle = true;
			} else {
				toggleStyle = false;
			}

			for (TextRange resultingRange : toggleStyle
					? allIncludingRange.subtract(range)
					: sequence(allIncludingRange))
			{
				// Each range gets a fresh clone. Setting an object that is already attached only
				// moves it, and the prototype itself must stay unattached.
				text.setSpan(stylePrototype.cloneStyle(), resultingRange.start, resultingRange.end, SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			text.setSpan(stylePrototype.cloneStyle(), range.start, range.end, SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}


	//endregion


	//region some helpers

	private TextRange getSelectionRange() {
		return new TextRange(getSelectionStart(), getSelectionEnd());
	}

	private void stripSpansWhereDisallowed(Spannable text) {
		List<SpanRange> allSpans = sequence(text.getSpans(0, text.length(), Object.class))
				.map(SpanRange.fromSpan(text))
				.toList();

		Set<StyleRange> hostileStyleRanges = sequence(allSpans)
				.filter(range -> range.span instanceof CloneableStyle)
				.map(range -> new StyleRange(range.start, range.end, (CloneableStyle) range.span))
				.filter(span -> specsByStyleClass.containsKey(span.style.getClass()) &&
						specsByStyleClass.get(span.style.getClass()).disableInnerTags == BBTagSpec.DisableInnerTags.YES)
				.toSet();

		IntervalTree<StyleRange> hostileRangeTree = new IntervalTree<>(hostileStyleRanges);

		// Spans the tree finds as a hostile range are kept, so a style that disables inner tags
		// never strips itself.
		// Only styles are stripped; the editor's own spans (cursor, composing text, spelling) stay.
		List<SpanRange> theRest = sequence(allSpans)
				.filter(spanRange -> spanRange.span instanceof CloneableStyle)
				.filter(spanRange -> !hostileRangeTree.find(spanRange).isDefined())
				.toList();

		for (SpanRange spanRange : theRest) {
			Option<StyleRange> intersection = hostileRangeTree.findIntersection(spanRange);
			// A span is removed only when a hostile range fully contains it; spans that merely
			// cross its edge stay.
			if (intersection.isDefined() && intersection.get().contains(spanRange)) {
				text.removeSpan(spanRange.span);
			}
		}
	}


	/**
	 * Assume all @styledRanges are styled ranges of the same text. We restore all the ranges so that styles can be
	 * set on them one by one without intersections.
	 * @param ranges - the ranges to resolve which overlap
	 * @return the same styled ranges, split so that no two of them overlap partially
	 */
	private Sequence<StyleRange> resolveOverlappingRanges(Iterable<StyleRange> ranges) {
		IntervalTree<StyleSetRange> intervalTree = new IntervalTree<>();

		for (StyleRange range : ranges) {
			StyleSetRange styleSetRange = new StyleSetRange(range.start, range.end);
			styleSetRange.styles.add(range.style);
			addRangeResolvingOverlapping(styleSetRange, intervalTree);
		}

		return sequence(intervalTree.collectIntervals()).map(
				styleSetRange -> sequence(styleSetRange.styles).map(
						cloneableStyle -> new StyleRange(styleSetRange.start, styleSetRange.end, cloneableStyle))
		).fold(sequence(), Sequences::join);
	}

	private void addRangeResolvingOverlapping(StyleSetRange range, IntervalTree<StyleSetRange> intervalTree) {
		// Only partial overlaps are split. Nested ranges may stay in the tree, so the result can
		// still nest but never crosses.
		List<StyleSetRange> overlappingRanges = sequence(intervalTree.findIntersections(range))
				.filter(other -> !range.contains(other) && !other.contains(range))
				.toList();

		// A range with the same bounds as an existing node adds its styles to that node instead of
		// making a second node.
		StyleSetRange styleSetRange = intervalTree.find(range).getOrElse(new StyleSetRange(range.start, range.end));
		styleSetRange.styles.addAll(range.styles);
		intervalTree.add(styleSetRange);

		for (StyleSetRange overlappingRange : overlappingRanges) {
			intervalTree.remove(overlappingRange);

			// A partly overlapping range is replaced by its shared part and the single piece left
			// outside. For example, bold [0,6) meeting italic [4,10) becomes bold [4,6), nested in
			// [4,10), and bold [0,4). Both pieces go through the same resolution again.
			TextRange overlappingPartRange = overlappingRange.intersection(range).get();
			StyleSetRange overlappingPart = new StyleSetRange(overlappingPartRange.start, overlappingPartRange.end, overlappingRange.cloneStyles());
			TextRange nonOverlappingPartRange = overlappingRange.subtract(range).iterator().next();
			StyleSetRange nonOverlappingPart = new StyleSetRange(nonOverlappingPartRange.start, nonOverlappingPartRange.end, overlappingRange.cloneStyles());

			addRangeResolvingOverlapping(overlappingPart, intervalTree);
			addRangeResolvingOverlapping(nonOverlappingPart, intervalTree);
		}
	}

	//endregion


	//region span<->bbcode conversion

	// TODO: make spanToBBCode part of StyleToBBTagConverter instances

	public String spansToBBCode(Spanned spanned) {
		final StringBuilder result = new StringBuilder();
		List<StyleRange> rawRanges = sequence(spanned.getSpans(0, spanned.length(), Object.class))
				.filter(object -> specsByStyleClass.containsKey(object.getClass()))
				.map(object -> (CloneableStyle) object)
				.map(object -> new StyleRange(spanned.getSpanStart(object), spanned.getSpanEnd(object), object))
				.toSortedList((left, right) -> left.compareTo(right));
		// Longest ranges come first, so when several ranges start at the same index the outer tag
		// is opened before the inner ones.
		List<StyleRange> properRanges = resolveOverlappingRanges(rawRanges).toSortedList((left, right) -> Numbers.compare(right.length(), left.length()));
		new IntervalTree<>(properRanges);

		ArrayList<StyleRange> openedStyles = new ArrayList<>();

		// The loop runs one step past the last character so tags ending at the end of the text are
		// still closed.
		for (int charIndex = 0; charIndex <= spanned.length(); charIndex++) {
			// First, we go through the opened style nodes...
			for (StyleRange range : sequence(openedStyles).reverse().toList()) {
				if (charIndex == range.end || charIndex == spanned.length()) {
					// All those which end either here or at the end of the document can be closed
					openedStyles.remove(range);

					Class styleClass = range.style.getClass();

					BBTagSpec spec = specsByStyleClass.get(styleClass);

					// Non-pair tags write no closing tag; their opening conversion stands for the
					// whole covered text.
					if (spec.isPair == BBTagSpec.IsPair.YES) {
						// Spec is simple, let's just close it here

						StyleToBBTagConverter<CloneableStyle> converter = spanToBbtagConvertors.get(styleClass);

						result.append(converter.convert(range.style, StyleToBBTagConverter.IsOpen.NO, spec));
					} // I guess I don't need to handle else branches

				}
			}

			// Then, we go through the rest of the styles and handle starting tags on this point
			for (StyleRange range : properRanges) {
				Class styleClass = range.style.getClass();

				// Obtain all that we'll need
				StyleToBBTagConverter<CloneableStyle> converter = spanToBbtagConvertors.get(styleClass);
				BBTagSpec spec = specsByStyleClass.get(styleClass);

				if (charIndex == range.start) {
					openedStyles.add(range);
					result.append(converter.convert(range.style, StyleToBBTagConverter.IsOpen.YES, spec));
				}
			}

			// The simplest way is to check if we're currently in non-pair tag once again
			boolean isInNonPairTag = false;

			List<StyleRange> openedTagsReversed = sequence(openedStyles).reverse().toList();
			// Once set, the flag stays true. A character is skipped if any open non-pair range
			// covers it, because that tag's text already represents it.
			for (StyleRange range : openedTagsReversed) {
				if (isInNonPairTag || (range.start <= charIndex && charIndex < range.end &&
						specsByStyleClass.containsKey(range.style.getClass()) &&
						specsByStyleClass.get(range.style.getClass()).isPair == BBTagSpec.IsPair.NO)) {
					isInNonPairTag = true;
				} else {
					isInNonPairTag = false;
				}
			}

			// Newlines added around block tags by bbCodeToSpans are dropped here, so converting to
			// spans and back does not add line breaks.
			boolean isSynthesizedNewline = spanned.getSpans(charIndex, charIndex + 1, SynthesizedNewlineSpan.class).length > 0;
			if (charIndex < spanned.length() && !isSynthesizedNewline && !isInNonPairTag) {
				result.append(spanned.charAt(charIndex));
			}
		}

		return result.toString();
	}

	private static class SynthesizedNewlineSpan {}

	public Spanned bbCodeToSpans(String bbCode) {
		Iterable<Object> bbNodes = bbParser.parse(bbCode);
		final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		appendBbNodes(bbNodes, spannableStringBuilder);
		return spannableStringBuilder;
	}

	private void appendBbNodes(Iterable<Object> bbNodes, SpannableStringBuilder builder) {
		for (Object node : bbNodes) {
			if (node instanceof BBTag) {
				// In case of BBTag nodes, we generate spans

				BBTag bbTag = (BBTag) node;

				// For YES blocks, we need to add newline before them.
				// TODO: what if the last tag is YES and yet there's some text after? I still need to add \n I'd think
				if (bbTag.spec.isBlock == BBTagSpec.IsBlock.YES) {
					// The synthesized newline is marked with its own span so spansToBBCode can
					// tell it from text the user wrote.
					builder.append("\n");
					builder.setSpan(new SynthesizedNewlineSpan(), builder.length() - 1, builder.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				// The start is taken after the leading newline, so the tag's spans never cover it.
				int spanStart = builder.length();

				// Then, we either digest children (in case of pairs) or just insert the required text and create spans
				// for it.
				if (bbTag.spec.isPair == BBTagSpec.IsPair.YES) {
					appendBbNodes(bbTag.children, builder);
				} else {
					// Non-pair tags have no children; their visible text comes from the converter
					// registered for the spec.
					String tagText = function(nonPairTagConvertors.get(bbTag.spec)).apply(bbTag);
					builder.append(tagText);
				}

				int spanEnd = builder.length();

				// After the text is inserted, we create spans for it.
				BBTagSpanFactory spanFactory = spanFactories.get(bbTag.spec);

				for (Object span : spanFactory.createSpans(bbTag)) {
					builder.setSpan(span, spanStart, spanEnd, SPAN_EXCLUSIVE_EXCLUSIVE
							// --> attaching a span to a text doesn't extend the span to the extra inserted text
					);
				}

				// For YES blocks, we need to add newline after them.
				if (bbTag.spec.isBlock == BBTagSpec.IsBlock.YES) {
					builder.append("\n");
					builder.setSpan(new SynthesizedNewlineSpan(), builder.length() - 1, builder.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				// Any node that is not a tag is inserted as plain text.
				builder.append(node.toString());
			}
		}
	}
	//endregion

}
