/*
 * Contract for file predicates, plus the separators used to parse their config strings.
 */
package com.velberia.ksc.ks3import.filter;

import com.velberia.ksc.ks3import.model.FileMeta;

public interface Filter {

	public final static String TIME_SEPARATOR = "#";
	public final static String NAME_SEPARATOR = ",";
	boolean filter(FileMeta meta);

}
