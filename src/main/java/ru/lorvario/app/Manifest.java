/*
 * Holds the C2D_MESSAGE permission name as a constant inside a nested permission class.
 */
package ru.lorvario.app;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "ru.lorvario.app.permission.C2D_MESSAGE";
    }
}
