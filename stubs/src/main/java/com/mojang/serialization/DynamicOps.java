// Stand-in for the host (Minecraft 26.2): DataFixerUpper a data format; every format converts to and from a JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

public interface DynamicOps<T> {
	JsonElement toJson(T value);
	T fromJson(JsonElement json);
	default T empty() { return fromJson(JsonNull.INSTANCE); }
}
