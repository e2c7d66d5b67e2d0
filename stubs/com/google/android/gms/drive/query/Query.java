/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive.query;

import java.util.ArrayList;

public class Query {
    private final ArrayList<Filter> mFilters;

    Query(ArrayList<Filter> filters) {
        mFilters = filters;
    }

    public boolean matches(String title) {
        for (Filter filter : mFilters) {
            if (!filter.mTitle.equals(title)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final ArrayList<Filter> mFilters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(mFilters);
        }
    }
}
