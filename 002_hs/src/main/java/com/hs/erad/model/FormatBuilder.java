/*
 * Builder whose buildFromHash always returns null, while buildFromString just delegates to
 * Builder.
 */
package com.hs.erad.model;

import java.util.List;

public class FormatBuilder extends Builder {

public ModelObject buildFromHash(List<String> header, List<String> columns) {
	return null;
}

@Override
public ModelObject buildFromString(List<String> header, String line) {
	return super.buildFromString(header, line);
}

}
