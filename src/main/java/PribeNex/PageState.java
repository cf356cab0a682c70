package PribeNex;

/**
 * Marks that the game has started a new request; the client keeps nothing in it.
 */
final class PageState {
}
