// Stand-in for the analytics library's result of a logged action.
package com.metaswitch.maxanalytics.event;

public abstract class AnalyticsResult
{
    public abstract String getValue();

    public static final class Success extends AnalyticsResult
    {
        public static final Success INSTANCE = new Success();

        private Success()
        {
        }

        @Override
        public String getValue()
        {
            return "Success";
        }
    }
}
