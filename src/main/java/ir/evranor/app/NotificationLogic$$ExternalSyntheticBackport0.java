/*
 * Declares an empty public final class with no fields or methods.
 */
package ir.evranor.app;

public final class NotificationLogic$$ExternalSyntheticBackport0 {
}
