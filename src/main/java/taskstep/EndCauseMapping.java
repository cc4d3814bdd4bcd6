/*
 * An abstract class with no members, usable only through subclasses.
 */
package taskstep;

public abstract class EndCauseMapping {
}
