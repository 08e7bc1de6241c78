/**
 * One round of the tile pick (kind 36). The chances are cumulative roll thresholds out of 100:
 * below tier1Chance a card is tier 1, below tier2Chance tier 2, below tier3Chance tier 3, and a
 * roll between tier3Chance and specialChance deals a special tile.
 */
public final class Tile {
	public int goodCount;
	public int multiplier;
	public int bonusReward;
	public int steps;
	public short goodIcon;
	public short badIcon;
	public short specialIcon;
	public int tier1Chance;
	public int tier2Chance;
	public int tier3Chance;
	public int specialChance;
	public int showDelay;
	public int hideDelay;

	public Tile(int goodCount, int multiplier, int bonusReward, int steps, int goodIcon, int badIcon, int specialIcon, int tier1Chance, int tier2Span, int tier3Span, int specialSpan, int showDelay, int hideDelay) {
		this.goodCount = goodCount;
		this.multiplier = multiplier;
		this.bonusReward = bonusReward;
		this.steps = steps;
		this.goodIcon = (short) goodIcon;
		this.badIcon = (short) badIcon;
		this.specialIcon = (short) specialIcon;
		this.tier1Chance = tier1Chance;
		this.tier2Chance = tier1Chance + tier2Span;
		this.tier3Chance = tier1Chance + tier2Span + tier3Span;
		this.specialChance = tier1Chance + tier2Span + tier3Span + specialSpan;
		this.showDelay = showDelay;
		this.hideDelay = hideDelay;
	}
}
