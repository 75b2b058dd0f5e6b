/*
 * Declares an abstract class with no members, so it cannot be instantiated directly.
 */
package ai.branefen.bellevo;

public abstract class EmptyBase {
}
