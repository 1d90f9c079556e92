// Stand-in for Crashlytics Answers (Fabric analytics, a service that is gone): keeps every logged
// event in memory so that a run can read what the app tracked.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    /** Every CustomEvent and SearchEvent logged, oldest first. */
    public final List<Object> logged = new ArrayList<>();

    /**
     * Ready without Fabric here; the real Answers.getInstance needs Fabric initialised first.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        logged.add(event);
    }

    public void logSearch(SearchEvent event) {
        logged.add(event);
    }
}
