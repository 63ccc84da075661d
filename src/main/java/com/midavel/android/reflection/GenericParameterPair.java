/*
 * The classes that a subclass binds to A and B are found at run time by reading the generic
 * superclass signatures of the instance's class chain. Type variables are resolved from the bottom
 * of the chain upwards. getFirst and getSecond each repeat the whole walk on every call, since
 * nothing is cached.
 */
package com.midavel.android.reflection;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of generic classes that need the actual classes of their two type parameters at run time.
 * The arguments are read from the generic superclasses of the concrete (usually anonymous)
 * subclass, so "new Unary<String, Object>() {...}" gives String and Object. A parameter that no
 * subclass binds gives the erasure of its bound.
 */
public abstract class GenericParameterPair<A, B> {

	/**
	 * Index 0 is A: for Sub extends GenericParameterPair<String, List<Integer>>, getFirst gives
	 * String and getSecond gives the raw List.
	 */
	public Class getFirst() {
		return actualTypeArguments(getClass())[0];
	}

	public Class getSecond() {
		return actualTypeArguments(getClass())[1];
	}

	/**
	 * Walks from klass up to this class, binding each superclass's type parameters to the
	 * arguments its subclass passes, and returns the classes bound to this class's parameters.
	 */
	private static Class[] actualTypeArguments(Class<?> klass) {
		Class<?> genericBase = GenericParameterPair.class;
		Map<TypeVariable<?>, Type> bindings = new HashMap<>();
		// The walk stops at this base class. If klass does not extend it, the walk runs to Object,
		// whose superclass is null.
		for (Class<?> current = klass; current != null && current != genericBase; current = current.getSuperclass()) {
			Type superType = current.getGenericSuperclass();
			if (superType instanceof ParameterizedType) {
				Type[] arguments = ((ParameterizedType) superType).getActualTypeArguments();
				TypeVariable<?>[] parameters = current.getSuperclass().getTypeParameters();
				for (int i = 0; i < parameters.length; i++) {
					Type argument = arguments[i];
					// A type variable of the current class is replaced by what a lower class bound
					// it to. For Mid<T> extends GenericParameterPair<T, Long> and Leaf extends
					// Mid<String>, A resolves to String and B to Long.
					if (argument instanceof TypeVariable && bindings.containsKey(argument)) {
						argument = bindings.get(argument);
					}
					bindings.put(parameters[i], argument);
				}
			}
		}

		TypeVariable<?>[] parameters = genericBase.getTypeParameters();
		Class[] classes = new Class[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Type bound = bindings.get(parameters[i]);
			// A parameter that no class bound stays a type variable, so toClass gives its bound's
			// erasure: Object for these unbounded ones.
			classes[i] = toClass(bound != null ? bound : parameters[i]);
		}
		return classes;
	}

	private static Class toClass(Type type) {
		if (type instanceof Class) {
			return (Class) type;
		} else if (type instanceof ParameterizedType) {
			return toClass(((ParameterizedType) type).getRawType());
		} else if (type instanceof GenericArrayType) {
			return Array.newInstance(toClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		} else if (type instanceof TypeVariable) {
			return toClass(((TypeVariable) type).getBounds()[0]);
		}
		return Object.class;
	}
}
