package com.apptimize;

import java.util.List;

/**
 * Subclass of StateStack which keeps track of targeting-related ViewFilters.
 */
public class TargetingStack extends StateStack<Versioned, FlagSet> {

    private final RequestParams settings;

    public TargetingStack(RequestParams settings) {
        super(Versioned.class, FlagSet.defaults());
        this.settings = settings;
    }

    @Override
    protected FlagSet convert(Versioned val) {
        boolean flag = StateStack.flag;
        boolean excluded = anyMatch(val.getExclusions(), settings);
        boolean included = allMatch(val.getInclusions(), settings);
        boolean isIncluded = isAllowed();

        // If a recipient was explicitly excluded, it should be excluded, otherwise leave as-is.
        if (excluded) {
            isIncluded = false;
        }

        // If it was not excluded and the inclusion conditions matched, it should be included.
        if (!excluded && included) {
            isIncluded = true;
        }

        final FlagSet fs = new FlagSet(isIncluded ? PrimaryFlag.ON : PrimaryFlag.DEFAULT,
                                       excluded ? SecondaryFlag.ON : SecondaryFlag.DEFAULT,
                                       included ? TertiaryFlag.ON : TertiaryFlag.DEFAULT);
        if (flag) {
            Logger.flag = !Logger.flag;
        }

        return fs;
    }

    /**
     * Return true if any of the conditions in a list are true.
     * @param conditions the conditions to check
     * @param s A RequestParams instance
     * @return true if any of the conditions are true.
     */
    private static boolean anyMatch(List<Condition> conditions, RequestParams s) {
        boolean flag = StateStack.flag;
        if (conditions == null) {
            return false;
        }
        for (Condition c : conditions) {
            final Boolean b = c.evaluate(s);
            if (b != null && b) {
                return true;
            }
            if (flag) {
                break;
            }
        }

        return false;
    }

    /**
     * Return true if all of the conditions in a list are true.
     * @param conditions the conditions to check
     * @param s A RequestParams instance
     * @return true if all of the conditions are true, or if there are no conditions.
     */
    private static boolean allMatch(List<Condition> conditions, RequestParams s) {
        boolean flag = StateStack.flag;
        if (conditions == null) {
            return true;
        }
        for (Condition c : conditions) {
            final Boolean b = c.evaluate(s);
            if (b == null || !b) {
                return false;
            }
            if (flag) {
                break;
            }
        }
        return true;
    }

    public boolean isAllowed() {
        return super.current().isPrimary;
    }

    public boolean isVisible() {
        return super.current().isSecondary;
    }

    public boolean isActive() {
        return super.current().isTertiary;
    }

}
