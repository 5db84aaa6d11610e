// Stand-in for the host (Minecraft 26.2): list tag (elements of any tag type).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list;

	public ListTag() { this(new ArrayList<>()); }
	public ListTag(List<Tag> list) { this.list = list; }

	public byte getId() { return TAG_LIST; }

	public byte identifyRawElementType() {
		if (list.isEmpty()) return TAG_END;
		byte type = list.get(0).getId();
		for (Tag t : list) if (t.getId() != type) return TAG_COMPOUND;
		return type;
	}

	public void write(DataOutput output) throws IOException {
		byte type = identifyRawElementType();
		output.writeByte(type);
		output.writeInt(list.size());
		for (Tag t : list) {
			// In a mixed list only non-compound elements are wrapped; Minecraft also wraps a
			// compound whose sole key is the empty string, so it is not read back as a wrapper.
			if (type == TAG_COMPOUND && t.getId() != TAG_COMPOUND) {
				CompoundTag wrapper = new CompoundTag();
				wrapper.put("", t);
				wrapper.write(output);
			} else t.write(output);
		}
	}

	public ListTag copy() {
		ListTag copy = new ListTag();
		for (Tag t : list) copy.add(t.copy());
		return copy;
	}

	@Override public Tag get(int index) { return list.get(index); }
	@Override public int size() { return list.size(); }
	@Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
	@Override public void add(int index, Tag tag) { list.add(index, tag); }
	@Override public Tag remove(int index) { return list.remove(index); }
	@Override public void clear() { list.clear(); }


	@Override public String toString() {
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
		return out.append(']').toString();
	}
}
