// Stand-in for Crashlytics Answers' SearchEvent: a search with its query.
package com.crashlytics.android.answers;

public class SearchEvent {

    public String query;

    public SearchEvent putQuery(String query) {
        this.query = query;
        return this;
    }
}
