// Stand-in for the host (Minecraft 26.2): BanListEntry, a ban with its dates, source and reason.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BanListEntry<T> extends StoredUserEntry<T> {
	public static final String EXPIRES_NEVER = "forever";
	private final Date created;
	private final String source;
	private final Date expires;
	private final String reason;

	public BanListEntry(T user, Date created, String source, Date expires, String reason) {
		super(user);
		this.created = created == null ? new Date() : created;
		this.source = source == null ? "(Unknown)" : source;
		this.expires = expires;
		this.reason = reason == null ? "Banned by an operator." : reason;
	}
	protected BanListEntry(T user, JsonObject json) {
		this(user, parse(json, "created"), json.has("source") ? json.get("source").getAsString() : null, parse(json, "expires"), json.has("reason") ? json.get("reason").getAsString() : null);
	}
	public boolean hasExpired() { return expires != null && expires.before(new Date()); }
	@Override protected void serialize(JsonObject json) {
		SimpleDateFormat format = format();
		json.addProperty("created", format.format(created));
		json.addProperty("source", source);
		json.addProperty("expires", expires == null ? EXPIRES_NEVER : format.format(expires));
		json.addProperty("reason", reason);
	}
	private static SimpleDateFormat format() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT); }
	private static Date parse(JsonObject json, String key) {
		if (!json.has(key)) return null;
		String text = json.get(key).getAsString();
		if (EXPIRES_NEVER.equals(text)) return null;
		try { return format().parse(text); } catch (ParseException exception) { return null; }
	}
}
