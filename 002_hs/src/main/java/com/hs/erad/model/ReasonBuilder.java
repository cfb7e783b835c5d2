package com.hs.erad.model;

import java.util.List;

/**Reason Builder.
 */
public class ReasonBuilder extends Builder {

	/* (non-Javadoc)
	 * @see com.hs.erad.model.Builder#buildFromHash(java.util.List, java.util.List)
	 */
	@Override
	public ModelObject buildFromHash(List<String> columnsToRead, List<String> lineInList) {

		// not implemented, always returns null
		return null;

	}

	@Override
	public ModelObject buildFromString(final List<String> columnsToRead, final String s) {

		// Adds nothing beyond the superclass behaviour.
		return super.buildFromString(columnsToRead, s);

	}

}
