package co.quadano.sdk.ui.fragments;

/**
 * Gives this package the swipe modes under the plain name Attributes (Attributes.Mode).
 */
class Attributes extends com.daimajia.swipe.util.Attributes {
}
