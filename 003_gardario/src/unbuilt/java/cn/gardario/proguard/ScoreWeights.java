/*
 * Supplies CostModel's edit costs with pinyin codes in mind: characters in PinyinUtil's code range
 * are priced by substitutionCost, and code pairs that are fuzzy cost matchCost.
 */
package cn.gardario.proguard;

public class ScoreWeights extends CostModel {
	private final double matchCost;
	private final double substitutionCost;
	private final double insertCost;
	private final double deleteCost;

	public ScoreWeights(double matchCost, double substitutionCost,
			double insertCost, double deleteCost) {
		this.matchCost = matchCost;
		this.substitutionCost = substitutionCost;
		this.insertCost = insertCost;
		this.deleteCost = deleteCost;
	}

	@Override
	public double zeroCost(char letter) {
		return 0;
	}

	@Override
	public double deletionCost(char letter) {
		// Deleting a pinyin code costs substitutionCost; any other character costs deleteCost.
		return PinyinUtil.inRange(letter) ? this.substitutionCost : this.deleteCost;
	}

	@Override
	public double insertionCost(char letter) {
		return PinyinUtil.inRange(letter) ? this.substitutionCost : this.insertCost;
	}

	@Override
	public double substitutionCostOf(char a, char b) {
		double score = this.substitutionCost;

		// Two codes cost matchCost if fuzzy and substitutionCost if not; one code against a plain
		// character costs negative infinity; two plain characters cost deleteCost.
		if ((PinyinUtil.inRange(a)) || (PinyinUtil.inRange(b))) {
			if ((PinyinUtil.inRange(a)) && (PinyinUtil.inRange(b))) {
				if (PinyinUtil.areFuzzy(a, b))
					score = this.matchCost;
				else
					score = this.substitutionCost;
			}
			else {
				score = (-1.0D / 0.0D);
			}
		}else {
			score = this.deleteCost;
		}
		return score;
	}
}
