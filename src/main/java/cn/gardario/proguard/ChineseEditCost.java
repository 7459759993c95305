/*
 * Assigns edit costs to single characters for an edit-distance model, split by whether
 * ChineseChecker.isInRange accepts each character. Matches cost nothing. Insertions and deletions
 * cost chineseCost for in-range characters and nonChineseCost or otherCost for the rest.
 * Substitutions also depend on whether the two characters form a fuzzy pair.
 */
package cn.gardario.proguard;

public class ChineseEditCost extends EditCostModel {

    private final double deleteCost;

    private final double chineseCost;

    private final double nonChineseCost;

    private final double otherCost;

    public ChineseEditCost(double deleteCost, double chineseCost,
                           double nonChineseCost, double unIcCost) {
        this.deleteCost = deleteCost;
        this.chineseCost = chineseCost;
        this.nonChineseCost = nonChineseCost;
        this.otherCost = unIcCost;
    }

    @Override
    public double matchCost(char arg0) {
        return 0.0;
    }

    @Override
    public double deleteCost(char arg0) {
        double cost = ChineseChecker.isInRange(arg0) ? chineseCost : otherCost;
        return cost;
    }

    @Override
    public double insertCost(char arg0) {
        double cost = ChineseChecker.isInRange(arg0) ? chineseCost : nonChineseCost;
        return cost;
    }

    @Override
    public double substituteCost(char arg0, char arg1) {
        double cost = chineseCost;
        // Two out-of-range characters cost otherCost. Two in-range characters cost chineseCost,
        // unless ChineseChecker.isFuzzyPair accepts them, in which case the deleteCost field is
        // used.
        if (!ChineseChecker.isInRange(arg0) && (!ChineseChecker.isInRange(arg1))) {
            cost = otherCost;
        } else if (ChineseChecker.isInRange(arg0) && (ChineseChecker.isInRange(arg1))) {
            if (ChineseChecker.isFuzzyPair(arg0, arg1)) {
                cost = deleteCost;
            }
        } else {
            // Pairing an in-range character with an out-of-range one gives negative infinity
            // rather than a finite cost.
            cost = Double.NEGATIVE_INFINITY;
        }
        return cost;
    }

}
