package com.pelverel.karmamachine.template;

/**
 * Where a nested row sits in its tree: its depth, its index among its siblings, how many levels
 * close below it and whether it shows replies.
 */
public class NestedTemplate extends ThingTemplate {
    public int level = 0;
    public int childNo = 0;
    public int bottomAmount = 0;
    public boolean hasChildren = false;

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        final NestedTemplate other = (NestedTemplate) o;
        return level == other.level && childNo == other.childNo
                && bottomAmount == other.bottomAmount && hasChildren == other.hasChildren;
    }

    @Override
    public int hashCode() {
        return ((level * 31 + childNo) * 31 + bottomAmount) * 2 + (hasChildren ? 1 : 0);
    }
}
