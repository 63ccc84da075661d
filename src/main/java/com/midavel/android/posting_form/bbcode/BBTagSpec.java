/*
 * Describes one tag kind for BBParser: its name, accepted arguments, value rules, whether it pairs
 * with a closing tag and whether its contents stay raw text. It also writes the opening and
 * closing markup for that tag.
 */
package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Option;

public class BBTagSpec {

	public static class Argument {
		public final String name;
		public final boolean isMandatory;
		
		public static Argument mandatory(String name) {
			return new Argument(name, true);
		}

		public static Argument optional(String name) {
			return new Argument(name, false);
		}

		private Argument(String name, boolean isMandatory) {
			this.name = name;
			this.isMandatory = isMandatory;
		}
	}
	
	/**
	 * With an empty argument array, the parser lets the tag value contain whitespace.
	 */
	public static final Argument[] NO_ARGUMENTS = new Argument[] {};

	/**
	 * Receives the tag name when checking a tag value or the argument name when checking an
	 * argument value; returning false makes the parser reject this spec for the tag.
	 */
	public interface ValueValidator {
		boolean validate(String argument, String value);
	}
	public enum IsPair {NO, YES}
	public enum IsBlock {NO, YES}
	public enum DisableInnerTags {NO, YES}
	public enum TagHasValue {NO, YES}
	public enum TagValueIsMandatory {NO, YES}

	public final String name;
	public final Argument[] arguments;

	/**
	 * The parser iterates this option, so none applies no check, and the same validator serves the
	 * value and every argument.
	 */
	public final Option<ValueValidator> valueValidator;
	public final TagHasValue tagHasValue;
	public final TagValueIsMandatory tagValueIsMandatory;
	public final IsPair isPair;
	public final DisableInnerTags disableInnerTags;

	public final IsBlock isBlock;

	public BBTagSpec(String name,
					 Argument[] arguments,
					 Option<ValueValidator> valueValidator,
					 TagHasValue tagHasValue, TagValueIsMandatory tagValueIsMandatory, IsPair isPair,
					 DisableInnerTags disableInnerTags, IsBlock isBlock) {
		this.name = name;
		this.arguments = arguments;
		this.valueValidator = valueValidator;
		this.tagHasValue = tagHasValue;
		this.tagValueIsMandatory = tagValueIsMandatory;
		this.isPair = isPair;
		this.disableInnerTags = disableInnerTags;
		this.isBlock = isBlock;
	}

	/**
	 * Values are appended verbatim; e.g. name url, value some("x") and argument title=t give
	 * "[url=x title=t]".
	 */
	public String generateOpening(Option<String> value, BBTag.Argument... arguments) {
		final StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("[");
		stringBuilder.append(this.name);

		if (value.isDefined()) {
			stringBuilder.append('=');
			stringBuilder.append(value.get());
		}

		for (BBTag.Argument argument : arguments) {
			stringBuilder.append(' ');
			stringBuilder.append(argument.name);
			stringBuilder.append('=');
			stringBuilder.append(argument.value);
		}

		stringBuilder.append(']');

		return stringBuilder.toString();
	}

	public String generateClosing() {
		return String.format("[/%s]", this.name);
	}
}
