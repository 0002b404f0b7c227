/*
 * Picks a decimal byte unit for a size and formats the size in it with at most one decimal digit.
 */
package app.diagnostics;

import java.text.DecimalFormat;

public enum ByteUnit {
	KILOBYTE(1000L, "kB"),
	MEGABYTE(1000000L, "MB"),
	GIGABYTE(1000000000L, "GB");

	public final String label;
	private long factor;
	private static ByteUnit[] units = values();
	private static DecimalFormat formatter = new DecimalFormat("#.#");

	private ByteUnit(long factor, String label) {
		this.factor = factor;
		this.label = label;
	}

	/**
	 * Tries the largest factor first, with sizes under 1000 falling back to kB: 500 bytes formats
	 * as "0.5" kB, and 1500000 bytes picks MB and formats as "1.5".
	 */
	public static ByteUnit forBytes(long bytes) {
		for (int index = units.length - 1; index >= 0; --index) {
			ByteUnit unit = units[index];
			if (bytes >= unit.factor) {
				return unit;
			}
		}

		return KILOBYTE;
	}

	public final String format(long bytes) {
		return formatter.format((double) bytes / this.factor);
	}
}
