package com.midavel.android.reflection;

/**
 * Like {@link GenericParameterPair}, for generic classes with three type parameters.
 */
public abstract class GenericParameterTriplet<A, B, C> {

	public Class getFirst() {
		return GenericParameterPair.actualTypeArguments(getClass(), GenericParameterTriplet.class)[0];
	}

	public Class getSecond() {
		return GenericParameterPair.actualTypeArguments(getClass(), GenericParameterTriplet.class)[1];
	}

	public Class getThird() {
		return GenericParameterPair.actualTypeArguments(getClass(), GenericParameterTriplet.class)[2];
	}
}
