package com.midavel.android.reflection;

/**
 * Base of generic classes with three type parameters (Fn.Binary). No caller reads the actual
 * classes of the parameters, so unlike {@link GenericParameterPair} it offers none.
 */
public abstract class GenericParameterTriplet<A, B, C> {
}
