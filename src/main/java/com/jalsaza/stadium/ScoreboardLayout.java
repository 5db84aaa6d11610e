/*
 * Finds the largest axis-aligned rectangle made only of filled grid cells and returns its corner
 * and size. Empty input gives a zero rectangle.
 */
package com.jalsaza.stadium;

import java.util.Set;

public final class ScoreboardLayout {
	public record Cell(int x, int y) {
	}

	public record Rectangle(int x, int y, int width, int height) {
		public int area() {
			return width * height;
		}
	}

	private ScoreboardLayout() {
	}

	public static Rectangle largestRectangle(Set<Cell> cells, int maxWidth, int maxHeight) {
		if (cells.isEmpty()) {
			return new Rectangle(0, 0, 0, 0);
		}
		int minX = cells.stream().mapToInt(Cell::x).min().orElseThrow();
		int maxX = cells.stream().mapToInt(Cell::x).max().orElseThrow();
		int minY = cells.stream().mapToInt(Cell::y).min().orElseThrow();
		int maxY = cells.stream().mapToInt(Cell::y).max().orElseThrow();
		// If the bounding box is wider or taller than the limits, the result is the empty
		// rectangle. The long arithmetic keeps the span from overflowing int.
		if ((long) maxX - minX + 1L > maxWidth || (long) maxY - minY + 1L > maxHeight) {
			return new Rectangle(0, 0, 0, 0);
		}

		// Row-by-row histogram of filled cells, scanned with a monotonic stack
		int[] heights = new int[maxX - minX + 1];
		Rectangle best = new Rectangle(minX, minY, 0, 0);
		for (int y = minY; y <= maxY; y++) {
			for (int x = 0; x < heights.length; x++) {
				heights[x] = cells.contains(new Cell(minX + x, y)) ? heights[x] + 1 : 0;
			}

			int[] stack = new int[heights.length + 1];
			int top = 0;
			for (int x = 0; x <= heights.length; x++) {
				// A zero height past the last column acts as a sentinel and pops every remaining
				// bar off the stack.
				int current = x == heights.length ? 0 : heights[x];
				while (top > 0 && heights[stack[top - 1]] > current) {
					top--;
					int height = heights[stack[top]];
					// The left edge is one past the next lower bar still on the stack. For heights
					// 2,3,1 at x=2, popping index 1 gives left 1, width 1 and area 3, then popping
					// index 0 gives left 0, width 2 and area 4.
					int left = top == 0 ? 0 : stack[top - 1] + 1;
					Rectangle candidate = new Rectangle(minX + left, y - height + 1, x - left, height);
					if (candidate.area() > best.area()) {
						best = candidate;
					}
				}
				stack[top++] = x;
			}
		}
		return best;
	}
}
