// Stand-in for the host (Minecraft 26.2): AdvancementProgress, the criteria of one advancement a player has, with their dates.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
	private final Map<String, Long> obtained = new LinkedHashMap<>();
	private List<String> requirements = List.of();
	public void update(List<String> criteria) { this.requirements = criteria; }
	public boolean grantProgress(String criterion) { return obtained.putIfAbsent(criterion, System.currentTimeMillis()) == null; }
	public boolean revokeProgress(String criterion) { return obtained.remove(criterion) != null; }
	public boolean isDone() { return requirements.isEmpty() ? !obtained.isEmpty() : obtained.keySet().containsAll(requirements); }
	public boolean hasProgress() { return !obtained.isEmpty(); }
	public Map<String, Long> obtained() { return obtained; }
}
