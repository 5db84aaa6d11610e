// Stand-in for the host (Minecraft 26.2): DataFixerUpper the JSON data format.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
	public static final JsonOps INSTANCE = new JsonOps(false);
	public static final JsonOps COMPRESSED = new JsonOps(true);
	/**
	 * The compressed flag changes nothing in this stub, unlike DataFixerUpper, where COMPRESSED
	 * reads and writes values differently.
	 */
	private final boolean compressed;
	protected JsonOps(boolean compressed) { this.compressed = compressed; }
	@Override public JsonElement toJson(JsonElement value) { return value; }
	@Override public JsonElement fromJson(JsonElement json) { return json; }
	@Override public String toString() { return "JSON"; }
}
