/*
 * Which aspect of a dev a state record or an event describes.
 */
package z9.om.dev.state;

public enum DevAspect {
    PRIMARY, MOVIE
}
