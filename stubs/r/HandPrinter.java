/*
 * Part of the small working replacement for the printer SDK that PrintUtils uses (no registry
 * serves it). PrintUtils only declares a field of this type.
 */
package r;

/**
 * Has no members; only the type itself can be referenced.
 */
public final class HandPrinter {
}
