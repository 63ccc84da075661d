/*
 * Defines named colour constants as ARGB ints and converts between colour strings and ARGB ints.
 * Each constant's ColorDescription constructor stores its lowercased name and value in a shared
 * map while the class initializes, and parseColor resolves names through that map or parses hex
 * forms. colorToString writes hex only, never a name, choosing six digits for opaque colours and
 * eight otherwise, in a form parseColor reads back. Because registration happens inside
 * constructors that run as the static fields initialize, the map has to exist before the first
 * constant is built.
 */
package com.midavel.android.misc;

import android.graphics.Color;

import com.midavel.android.functional.Fn;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public final class Colors {
	/**
	 * Keys are names lowercased with Locale.ROOT; values are ARGB ints. This field sits above
	 * every constant because static initializers run in text order and each ColorDescription
	 * constructor below writes into this map. Moved lower, it would still be null when the first
	 * constant is built, and Colors would fail to initialize. Names that differ only in letter
	 * case share one key, and a later registration under the same key replaces the earlier value.
	 */
	private final static Map<String, Integer> valueByName = new HashMap<>();
	/**
	 * Each value is 0xAARRGGBB with alpha 0xff, so every named colour is fully opaque.
	 * Constructing the field is also what makes its name resolvable by parseColor.
	 */
	public final static ColorDescription AliceBlue = new ColorDescription("AliceBlue", 0xfff0f8ff);
	public final static ColorDescription AntiqueWhite = new ColorDescription("AntiqueWhite", 0xfffaebd7);
	public final static ColorDescription Aqua = new ColorDescription("Aqua", 0xff00ffff);
	public final static ColorDescription Aquamarine = new ColorDescription("Aquamarine", 0xff7fffd4);
	public final static ColorDescription Azure = new ColorDescription("Azure", 0xfff0ffff);
	public final static ColorDescription Beige = new ColorDescription("Beige", 0xfff5f5dc);
	public final static ColorDescription Bisque = new ColorDescription("Bisque", 0xffffe4c4);
	public final static ColorDescription Black = new ColorDescription("Black", 0xff000000);
	public final static ColorDescription BlanchedAlmond = new ColorDescription("BlanchedAlmond", 0xffffebcd);
	public final static ColorDescription Blue = new ColorDescription("Blue", 0xff0000ff);
	public final static ColorDescription BlueViolet = new ColorDescription("BlueViolet", 0xff8a2be2);
	public final static ColorDescription Brown = new ColorDescription("Brown", 0xffa52a2a);
	public final static ColorDescription BurlyWood = new ColorDescription("BurlyWood", 0xffdeb887);
	public final static ColorDescription CadetBlue = new ColorDescription("CadetBlue", 0xff5f9ea0);
	public final static ColorDescription Chartreuse = new ColorDescription("Chartreuse", 0xff7fff00);
	public final static ColorDescription Chocolate = new ColorDescription("Chocolate", 0xffd2691e);
	public final static ColorDescription Coral = new ColorDescription("Coral", 0xffff7f50);
	public final static ColorDescription CornflowerBlue = new ColorDescription("CornflowerBlue", 0xff6495ed);
	public final static ColorDescription Cornsilk = new ColorDescription("Cornsilk", 0xfffff8dc);
	public final static ColorDescription Crimson = new ColorDescription("Crimson", 0xffdc143c);
	/**
	 * Same value as Aqua. The map keys differ, so both names parse to 0xff00ffff; values are not
	 * unique across constants.
	 */
	public final static ColorDescription Cyan = new ColorDescription("Cyan", 0xff00ffff);
	public final static ColorDescription DarkBlue = new ColorDescription("DarkBlue", 0xff00008b);
	public final static ColorDescription DarkCyan = new ColorDescription("DarkCyan", 0xff008b8b);
	public final static ColorDescription DarkGoldenrod = new ColorDescription("DarkGoldenrod", 0xffb8860b);
	public final static ColorDescription DarkGray = new ColorDescription("DarkGray", 0xffa9a9a9);
	/**
	 * Both the Gray and Grey spellings are registered with identical values so that either
	 * spelling parses. The same pairing repeats for every other grey shade.
	 */
	public final static ColorDescription DarkGrey = new ColorDescription("DarkGrey", 0xffa9a9a9);
	public final static ColorDescription DarkGreen = new ColorDescription("DarkGreen", 0xff006400);
	public final static ColorDescription DarkKhaki = new ColorDescription("DarkKhaki", 0xffbdb76b);
	public final static ColorDescription DarkMagenta = new ColorDescription("DarkMagenta", 0xff8b008b);
	public final static ColorDescription DarkOliveGreen = new ColorDescription("DarkOliveGreen", 0xff556b2f);
	public final static ColorDescription DarkOrange = new ColorDescription("DarkOrange", 0xffff8c00);
	public final static ColorDescription DarkOrchid = new ColorDescription("DarkOrchid", 0xff9932cc);
	public final static ColorDescription DarkRed = new ColorDescription("DarkRed", 0xff8b0000);
	public final static ColorDescription DarkSalmon = new ColorDescription("DarkSalmon", 0xffe9967a);
	public final static ColorDescription DarkSeaGreen = new ColorDescription("DarkSeaGreen", 0xff8fbc8f);
	public final static ColorDescription DarkSlateBlue = new ColorDescription("DarkSlateBlue", 0xff483d8b);
	public final static ColorDescription DarkSlateGray = new ColorDescription("DarkSlateGray", 0xff2f4f4f);
	public final static ColorDescription DarkSlateGrey = new ColorDescription("DarkSlateGrey", 0xff2f4f4f);
	public final static ColorDescription DarkTurquoise = new ColorDescription("DarkTurquoise", 0xff00ced1);
	public final static ColorDescription DarkViolet = new ColorDescription("DarkViolet", 0xff9400d3);
	public final static ColorDescription DeepPink = new ColorDescription("DeepPink", 0xffff1493);
	public final static ColorDescription DeepSkyBlue = new ColorDescription("DeepSkyBlue", 0xff00bfff);
	public final static ColorDescription DimGray = new ColorDescription("DimGray", 0xff696969);
	public final static ColorDescription DimGrey = new ColorDescription("DimGrey", 0xff696969);
	public final static ColorDescription DodgerBlue = new ColorDescription("DodgerBlue", 0xff1e90ff);
	public final static ColorDescription FireBrick = new ColorDescription("FireBrick", 0xffb22222);
	public final static ColorDescription FloralWhite = new ColorDescription("FloralWhite", 0xfffffaf0);
	public final static ColorDescription ForestGreen = new ColorDescription("ForestGreen", 0xff228b22);
	public final static ColorDescription Fuchsia = new ColorDescription("Fuchsia", 0xffff00ff);
	public final static ColorDescription Gainsboro = new ColorDescription("Gainsboro", 0xffdcdcdc);
	public final static ColorDescription GhostWhite = new ColorDescription("GhostWhite", 0xfff8f8ff);
	public final static ColorDescription Goldenrod = new ColorDescription("Goldenrod", 0xffdaa520);
	public final static ColorDescription Gold = new ColorDescription("Gold", 0xffffd700);
	public final static ColorDescription Gray = new ColorDescription("Gray", 0xff808080);
	public final static ColorDescription Grey = new ColorDescription("Grey", 0xff808080);
	public final static ColorDescription Green = new ColorDescription("Green", 0xff008000);
	public final static ColorDescription GreenYellow = new ColorDescription("GreenYellow", 0xffadff2f);
	public final static ColorDescription Honeydew = new ColorDescription("Honeydew", 0xfff0fff0);
	public final static ColorDescription HotPink = new ColorDescription("HotPink", 0xffff69b4);
	public final static ColorDescription IndianRed = new ColorDescription("IndianRed", 0xffcd5c5c);
	public final static ColorDescription Indigo = new ColorDescription("Indigo", 0xff4b0082);
	public final static ColorDescription Ivory = new ColorDescription("Ivory", 0xfffffff0);
	public final static ColorDescription Khaki = new ColorDescription("Khaki", 0xfff0e68c);
	public final static ColorDescription LavenderBlush = new ColorDescription("LavenderBlush", 0xfffff0f5);
	public final static ColorDescription Lavender = new ColorDescription("Lavender", 0xffe6e6fa);
	public final static ColorDescription LawnGreen = new ColorDescription("LawnGreen", 0xff7cfc00);
	public final static ColorDescription LemonChiffon = new ColorDescription("LemonChiffon", 0xfffffacd);
	public final static ColorDescription LightBlue = new ColorDescription("LightBlue", 0xffadd8e6);
	public final static ColorDescription LightCoral = new ColorDescription("LightCoral", 0xfff08080);
	public final static ColorDescription LightCyan = new ColorDescription("LightCyan", 0xffe0ffff);
	public final static ColorDescription LightGoldenrodYellow = new ColorDescription("LightGoldenrodYellow", 0xfffafad2);
	public final static ColorDescription LightGreen = new ColorDescription("LightGreen", 0xff90ee90);
	public final static ColorDescription LightGray = new ColorDescription("LightGray", 0xffd3d3d3);
	public final static ColorDescription LightGrey = new ColorDescription("LightGrey", 0xffd3d3d3);
	public final static ColorDescription LightPink = new ColorDescription("LightPink", 0xffffb6c1);
	public final static ColorDescription LightSalmon = new ColorDescription("LightSalmon", 0xffffa07a);
	public final static ColorDescription LightSeaGreen = new ColorDescription("LightSeaGreen", 0xff20b2aa);
	public final static ColorDescription LightSkyBlue = new ColorDescription("LightSkyBlue", 0xff87cefa);
	public final static ColorDescription LightSlateGray = new ColorDescription("LightSlateGray", 0xff778899);
	public final static ColorDescription LightSlateGrey = new ColorDescription("LightSlateGrey", 0xff778899);
	public final static ColorDescription LightSteelBlue = new ColorDescription("LightSteelBlue", 0xffb0c4de);
	public final static ColorDescription LightYellow = new ColorDescription("LightYellow", 0xffffffe0);
	public final static ColorDescription Lime = new ColorDescription("Lime", 0xff00ff00);
	public final static ColorDescription LimeGreen = new ColorDescription("LimeGreen", 0xff32cd32);
	public final static ColorDescription Linen = new ColorDescription("Linen", 0xfffaf0e6);
	public final static ColorDescription Magenta = new ColorDescription("Magenta", 0xffff00ff);
	public final static ColorDescription Maroon = new ColorDescription("Maroon", 0xff800000);
	public final static ColorDescription MediumAquamarine = new ColorDescription("MediumAquamarine", 0xff66cdaa);
	public final static ColorDescription MediumBlue = new ColorDescription("MediumBlue", 0xff0000cd);
	public final static ColorDescription MediumOrchid = new ColorDescription("MediumOrchid", 0xffba55d3);
	public final static ColorDescription MediumPurple = new ColorDescription("MediumPurple", 0xff9370db);
	public final static ColorDescription MediumSeaGreen = new ColorDescription("MediumSeaGreen", 0xff3cb371);
	public final static ColorDescription MediumSlateBlue = new ColorDescription("MediumSlateBlue", 0xff7b68ee);
	public final static ColorDescription MediumSpringGreen = new ColorDescription("MediumSpringGreen", 0xff00fa9a);
	public final static ColorDescription MediumTurquoise = new ColorDescription("MediumTurquoise", 0xff48d1cc);
	public final static ColorDescription MediumVioletRed = new ColorDescription("MediumVioletRed", 0xffc71585);
	public final static ColorDescription MidnightBlue = new ColorDescription("MidnightBlue", 0xff191970);
	public final static ColorDescription MintCream = new ColorDescription("MintCream", 0xfff5fffa);
	public final static ColorDescription MistyRose = new ColorDescription("MistyRose", 0xffffe4e1);
	public final static ColorDescription Moccasin = new ColorDescription("Moccasin", 0xffffe4b5);
	public final static ColorDescription NavajoWhite = new ColorDescription("NavajoWhite", 0xffffdead);
	public final static ColorDescription Navy = new ColorDescription("Navy", 0xff000080);
	public final static ColorDescription OldLace = new ColorDescription("OldLace", 0xfffdf5e6);
	public final static ColorDescription Olive = new ColorDescription("Olive", 0xff808000);
	public final static ColorDescription OliveDrab = new ColorDescription("OliveDrab", 0xff6b8e23);
	public final static ColorDescription Orange = new ColorDescription("Orange", 0xffffa500);
	public final static ColorDescription OrangeRed = new ColorDescription("OrangeRed", 0xffff4500);
	public final static ColorDescription Orchid = new ColorDescription("Orchid", 0xffda70d6);
	public final static ColorDescription PaleGoldenrod = new ColorDescription("PaleGoldenrod", 0xffeee8aa);
	public final static ColorDescription PaleGreen = new ColorDescription("PaleGreen", 0xff98fb98);
	public final static ColorDescription PaleTurquoise = new ColorDescription("PaleTurquoise", 0xffafeeee);
	public final static ColorDescription PaleVioletRed = new ColorDescription("PaleVioletRed", 0xffdb7093);
	public final static ColorDescription PapayaWhip = new ColorDescription("PapayaWhip", 0xffffefd5);
	public final static ColorDescription PeachPuff = new ColorDescription("PeachPuff", 0xffffdab9);
	public final static ColorDescription Peru = new ColorDescription("Peru", 0xffcd853f);
	public final static ColorDescription Pink = new ColorDescription("Pink", 0xffffc0cb);
	public final static ColorDescription Plum = new ColorDescription("Plum", 0xffdda0dd);
	public final static ColorDescription PowderBlue = new ColorDescription("PowderBlue", 0xffb0e0e6);
	public final static ColorDescription Purple = new ColorDescription("Purple", 0xff800080);
	public final static ColorDescription RebeccaPurple = new ColorDescription("RebeccaPurple", 0xff663399);
	public final static ColorDescription Red = new ColorDescription("Red", 0xffff0000);
	public final static ColorDescription RosyBrown = new ColorDescription("RosyBrown", 0xffbc8f8f);
	public final static ColorDescription RoyalBlue = new ColorDescription("RoyalBlue", 0xff4169e1);
	public final static ColorDescription SaddleBrown = new ColorDescription("SaddleBrown", 0xff8b4513);
	public final static ColorDescription Salmon = new ColorDescription("Salmon", 0xfffa8072);
	public final static ColorDescription SandyBrown = new ColorDescription("SandyBrown", 0xfff4a460);
	public final static ColorDescription SeaGreen = new ColorDescription("SeaGreen", 0xff2e8b57);
	public final static ColorDescription Seashell = new ColorDescription("Seashell", 0xfffff5ee);
	public final static ColorDescription Sienna = new ColorDescription("Sienna", 0xffa0522d);
	public final static ColorDescription Silver = new ColorDescription("Silver", 0xffc0c0c0);
	public final static ColorDescription SkyBlue = new ColorDescription("SkyBlue", 0xff87ceeb);
	public final static ColorDescription SlateBlue = new ColorDescription("SlateBlue", 0xff6a5acd);
	public final static ColorDescription SlateGray = new ColorDescription("SlateGray", 0xff708090);
	public final static ColorDescription SlateGrey = new ColorDescription("SlateGrey", 0xff708090);
	public final static ColorDescription Snow = new ColorDescription("Snow", 0xfffffafa);
	public final static ColorDescription SpringGreen = new ColorDescription("SpringGreen", 0xff00ff7f);
	public final static ColorDescription SteelBlue = new ColorDescription("SteelBlue", 0xff4682b4);
	public final static ColorDescription Tan = new ColorDescription("Tan", 0xffd2b48c);
	public final static ColorDescription Teal = new ColorDescription("Teal", 0xff008080);
	public final static ColorDescription Thistle = new ColorDescription("Thistle", 0xffd8bfd8);
	public final static ColorDescription Tomato = new ColorDescription("Tomato", 0xffff6347);
	public final static ColorDescription Turquoise = new ColorDescription("Turquoise", 0xff40e0d0);
	public final static ColorDescription Violet = new ColorDescription("Violet", 0xffee82ee);
	public final static ColorDescription Wheat = new ColorDescription("Wheat", 0xfff5deb3);
	public final static ColorDescription White = new ColorDescription("White", 0xffffffff);
	public final static ColorDescription WhiteSmoke = new ColorDescription("WhiteSmoke", 0xfff5f5f5);
	public final static ColorDescription Yellow = new ColorDescription("Yellow", 0xffffff00);
	public final static ColorDescription YellowGreen = new ColorDescription("YellowGreen", 0xff9acd32);

	/**
	 * Accepts "#RGB", "#RRGGBB", "#AARRGGBB" or a colour name in any letter case. Bad input ends
	 * in a RuntimeException from Fn.enforce whose cause is an IllegalArgumentException, or in
	 * NumberFormatException from the hex parse, so catching RuntimeException covers every
	 * rejection.
	 */
	public static int parseColor(final String colorString) {
		// Checking null first means a null argument ends in the documented RuntimeException rather
		// than a NullPointerException. The empty check likewise keeps charAt(0) in range.
		Fn.enforce(colorString != null, IllegalArgumentException.class, "colorString is null");
		Fn.enforce(!colorString.isEmpty(), IllegalArgumentException.class, "colorString is empty");

		int value;
		// A leading '#' selects hex parsing. Anything else, including text that starts with a
		// digit, goes to the name lookup.
		if (colorString.charAt(0) == '#') {
			// The value is parsed as a long because eight hex digits such as ffffffff exceed int
			// range, and Integer.parseInt would reject them. Parsing happens before the length
			// check. Non-hex text or a bare "#" fails here with NumberFormatException, while a
			// well-formed but wrongly sized string like "#12345" parses and is rejected below.
			long color = Long.parseLong(colorString.substring(1), 16);
			// Counts the digits after '#'. This length, not the parsed magnitude, picks the
			// format, so "#00ff0000" is read as ARGB with alpha 0x00 even though its value fits in
			// six digits.
			final int n = colorString.length() - 1;

			if (n == 8) {
				// The cast keeps the low 32 bits, turning the long 0xff336699 (4281558681) into
				// the negative int -13408615, the signed form of the same ARGB bits.
				value = (int) color;
			} else {
				// Only three or six digits are valid here, and any other length is rejected.
				// Neither accepted form carries alpha, so after the optional expansion the code
				// ORs in 0xff000000 to make the result opaque: "#336699" gives 0xff336699. The
				// upper 32 bits of that long mask are discarded by the int cast.
				Fn.enforce(n == 3 || n == 6, IllegalArgumentException.class, () -> String.format("Unknown color `%s'", colorString));

				if (n == 3) {
					// expand #RGB to #RRGGBB
					final long r = (color & 0xf00);
					// Each mask keeps one nibble in its original position, so r sits at bits 8 to
					// 11, g at 4 to 7 and b at 0 to 3 before the shifts.
					final long g = (color & 0x0f0);
					final long b = (color & 0x00f);
					// Each nibble is placed twice, once in the high half of its byte and once in
					// the low half. For "#f80", r is 0xf00, g is 0x080 and b is 0x000, and the ORs
					// build 0xf00000|0x0f0000|0x8000|0x800 = 0xff8800, which then becomes
					// 0xffff8800.
					color = r << 12 | r << 8 | g << 8 | g << 4 | b << 4 | b;
				}
				// no alpha given: make the color opaque
				value = (int) (0xffffffff_ff000000L | color);
			}
		} else {
			// Lowercasing with Locale.ROOT mirrors how ColorDescription stored the keys, so
			// "navy", "Navy" and "NAVY" all find the same entry. It also stops a device locale
			// such as Turkish from turning 'I' into a dotless i and missing names like "Indigo".
			final Integer integer = valueByName.get(colorString.toLowerCase(Locale.ROOT));
			// A miss returns null from the map. This check turns that null into the documented
			// failure instead of a NullPointerException at the unboxing below.
			Fn.enforce(integer != null, IllegalArgumentException.class, () -> String.format("Unknown color `%s'", colorString));
			value = integer;
		}

		return value;
	}

	/**
	 * Formats as uppercase hex with a leading '#'. An opaque colour prints six digits with its
	 * alpha masked off, so 0xffff0000 gives "#FF0000". Any other alpha prints all eight digits, so
	 * 0x80ff0000 gives "#80FF0000". Both forms are accepted by parseColor, and the six-digit form
	 * parses back to the same opaque value.
	 */
	public static String colorToString(final int color) {
		// Color.alpha takes the top byte as 0 to 255, so the negative ints of opaque colours still
		// give 255.
		final int alpha = Color.alpha(color);

		// The 0x00ffffff mask is needed because %X prints a negative int as its unsigned hex.
		// Without it, an opaque colour would print eight digits starting with FF.
		return String.format(alpha == 255 ? "#%06X" : "#%08X",
		                     alpha == 255 ? color & 0x00ffffff : color);
	}

	/**
	 * Pairs a display name with its ARGB value. Constructing one, whether as a Colors constant or
	 * from elsewhere, also registers it for parseColor, and an instance whose lowercased name
	 * matches an existing key replaces that entry's value.
	 */
	@SuppressWarnings("WeakerAccess")
	public final static class ColorDescription {
		/**
		 * Kept in its original capitalisation; only the map key is lowercased.
		 */
		public final String name;
		/**
		 * ARGB packed as 0xAARRGGBB, the same int form that parseColor returns and colorToString
		 * takes.
		 */
		public final int value;

		public ColorDescription(final String name, final int value) {
			this.name = name;
			this.value = value;

			// Registration is a side effect of creation, so there is no separate step to add a
			// colour to the lookup. Creating a ColorDescription from outside Colors triggers
			// Colors' own initialization through this reference, if that has not already run.
			Colors.valueByName.put(name.toLowerCase(Locale.ROOT), value);
		}
	}
}
