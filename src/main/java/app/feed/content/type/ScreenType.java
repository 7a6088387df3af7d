/*
 * Screen identifiers the app can report; only the article view exists.
 */
package app.feed.content.type;

/** The screens the app reports as current. */
public enum ScreenType {
    FeedArticleView
}
